/*
 * Offers app-wide access to one current Activity and turns resource ids into colours, strings and
 * string arrays through it. setCurrentActivity stores the same object as both activity and
 * context, and keeps a strong reference to it until it is replaced. Each getter returns 0, an
 * empty string or an empty list while no activity has been set.
 */
package app.media

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context

@SuppressLint("StaticFieldLeak")
object ActivityProvider {
    var context: Context? = null
    var activity: Activity? = null

    /**
     * Checks activity rather than context, so it depends on setCurrentActivity having been called,
     * which sets both fields together.
     */
    fun getColor2(id: Int): Int {
        return if (activity == null) 0 else activity!!.getResources().getColor(id)
    }

    fun getString4(id: Int): String {
        return if (context == null) "" else context!!.getString(id)
    }

    fun getStringWithArg(id: Int, value: String): String {
        return if (context == null) "" else context!!.getString(id, value)
    }

    fun getStringWithArgs(id: Int, value: String, value2: String): String {
        return if (context == null) "" else context!!.getString(id, value, value2)
    }

    fun getStringArray2(id: Int): ArrayList<String> {
        if (context == null) return ArrayList<String>()
        // Copies the resource array into a new ArrayList, so callers can change the list without
        // touching the resources.
        return context!!.getResources().getStringArray(id).toCollection(ArrayList<String>())
    }

    fun setCurrentActivity(activity: Activity) {
        ActivityProvider.activity = activity
        context = ActivityProvider.activity
    }
}
