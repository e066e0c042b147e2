package com.cylaren.trader.controller.asset

/** The asset detail page the instrument and portfolio screens start (extras isin, openType): AssetPage. */
class AssetDetailPage : AssetPage()
