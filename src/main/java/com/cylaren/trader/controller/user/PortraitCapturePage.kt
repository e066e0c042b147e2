/*
 * Starts the barcode scanner using the library's capture activity unchanged.
 */
package com.cylaren.trader.controller.user

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitCapturePage : CaptureActivity()
