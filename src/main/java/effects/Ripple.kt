package effects

import android.os.Build
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat

/** Draws the theme's touch ripple over the view (on Android 6 and later, where views take a foreground). */
fun View.addRipple() {
    val value = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
    // resolveAttribute with true follows references, so resourceId names the drawable; below
    // Android 6 nothing is set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) foreground = ContextCompat.getDrawable(context, value.resourceId)
}
