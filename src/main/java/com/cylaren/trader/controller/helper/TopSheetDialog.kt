/*
 * A title-less dialog whose window is given a transparent background, pinned to the top of the
 * screen, stretched to full width and sized to its content's height.
 */
package com.cylaren.trader.controller.helper

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window

/**
 * A dialog that sits at the top of the screen, full width, over the content.
 */
class TopSheetDialog(context: Context, cancelable: Boolean) : Dialog(context) {
    init {
        // The title feature is removed in init, before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(cancelable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window is transparent, so only the content's own background shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setGravity(Gravity.TOP)
        // Full width and content height; with TOP gravity this places the dialog at the top of the
        // screen.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
