package core

import android.app.Activity
import android.content.Intent

/** A screen that takes activity results its own onActivityResult leaves to it; none by default. */
interface ResultHandler {
    /**
     * Does nothing by default, so only screens that take results override it.
     */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}
