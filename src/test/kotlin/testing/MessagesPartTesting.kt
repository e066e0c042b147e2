package testing

import android.view.View
import android.widget.AdapterView
import androidx.recyclerview.widget.RecyclerView

/** List helpers of the messages part's tests: lay a list out as the screen would, and read its rows. */
object MessagesPartTesting {
    /** The text of the newest toast (the app's toasts carry a view of their own). */
    fun toast(): String? = (org.robolectric.shadows.ShadowToast.getLatestToast()?.view as? android.widget.TextView)?.text?.toString()

    /** The texts of every toast shown so far, oldest first. */
    fun toasts(): List<String> = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).shownToasts
        .map { (it.view as? android.widget.TextView)?.text?.toString() ?: "?" }

    /** [AppTesting.waitFor] with room for a loaded machine. */
    fun waitLong(what: String, condition: () -> Boolean) = AppTesting.waitFor(what, condition = condition)

    /**
     * RecyclerView and AdapterView make row views only when laid out, and the fixed 1080×1920 size
     * gives every test the same screen.
     */
    fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /** The items of [list]'s adapter once they hold more than the paging placeholders ("loading", "retry", "empty"). */
    fun <T> items(list: AdapterView<*>, type: Class<T>, what: String): List<T> {
        var found = listOf<T>()
        AppTesting.waitFor(what) {
            layout(list)
            val adapter = list.adapter
            // Without an adapter the count is 0 and the map body never runs, so the !! is never
            // reached.
            found = (0 until (adapter?.count ?: 0)).map { adapter!!.getItem(it) }.filterIsInstance(type)
            found.isNotEmpty()
        }
        return found
    }

    /** The view the adapter makes for row [i] of [list]. */
    fun row(list: AdapterView<*>, i: Int): View = list.adapter.getView(i, null, list)

    /** The laid-out rows of [list] once [condition] holds for them. */
    fun rows(list: RecyclerView, what: String, condition: (List<View>) -> Boolean = { it.isNotEmpty() }): List<View> {
        var rows = listOf<View>()
        AppTesting.waitFor(what) {
            layout(list)
            // The rows are read afresh on every try, because a layout may recycle or replace the
            // rows seen before.
            rows = (0 until list.childCount).map { list.getChildAt(it) }
            condition(rows)
        }
        return rows
    }
}
