/*
 * Briefly sets a view's background to a colour resource (a default one when null), then resets it
 * to transparent after 500 ms.
 */
package widget.picker

import android.os.Handler
import android.view.View
import com.cylaren.asatrader.R.color as ColorIds

fun View.flashBackground(color: Int?){
    val r = context.resources
    setBackgroundColor(r.getColor(color ?: ColorIds.flashBackgroundColor))
    Handler().postDelayed({
        setBackgroundColor(r.getColor(ColorIds.transparent))
    }, 500)
}
