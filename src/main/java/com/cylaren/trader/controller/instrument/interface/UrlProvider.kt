package com.cylaren.trader.controller.instrument.`interface`

/**
 * The screen that hosts the technical-chart tab gives it the address to load.
 */
interface UrlProvider {
    /**
     * Null means there is no address to load.
     */
    fun getUrl(): String?
}
