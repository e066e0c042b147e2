package util

import android.content.Context
import android.view.LayoutInflater
import android.view.View

/**
 * View helpers shared by the screens.
 */
object ViewUtils {
    @JvmStatic
    fun inflate(context: Context, layoutId: Int): View =
        LayoutInflater.from(context).inflate(layoutId, null, false)
}
