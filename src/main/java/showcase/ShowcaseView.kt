package showcase

import android.app.Activity

/** Tells whether a showcase is on screen over an activity. */
object ShowcaseView {
    /**
     * A list, not a set: two open hints list the activity twice, and each dismissal removes one
     * entry.
     */
    internal val open = ArrayList<Activity>()

    fun isShowing(activity: Activity) = activity in open
}
