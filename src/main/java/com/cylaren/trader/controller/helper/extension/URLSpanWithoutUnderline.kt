/*
 * A clickable URL span that keeps the default link styling, except that the underline is turned
 * off after the superclass applies it.
 */
package com.cylaren.trader.controller.helper.extension

import android.text.TextPaint
import android.text.style.URLSpan

class URLSpanWithoutUnderline(url: String) : URLSpan(url) {

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
