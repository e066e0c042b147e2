package com.cylaren.trader.controller.fund

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.context.ViewIds
import backend.MoneyRoutes
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.AppTesting
import testing.AppTesting.waitFor

/** Helpers of the money tests: the money part of the stand-in, screens started as the app starts them, list dialogs picked from. */
object MoneyTesting {
    /**
     * Read from the server on every access, so it shows changes made between reads.
     */
    val money: MoneyRoutes.MoneyState get() = MoneyRoutes.state(AppTesting.server)

    /** Signs the customer in (without the two-factor step, which is not this part's). */
    fun signIn() {
        // Two-factor is turned off before signing in, so the sign-in completes without that step.
        AppTesting.server.state.twoFactor = false
        AppTesting.signIn()
    }

    /**
     * Starts [type] through create, start and resume. Only String, Int and Boolean extras are put
     * on the intent; any other value, or null, is dropped without notice.
     */
    fun <T : Activity> start(type: Class<T>, vararg extras: Pair<String, Any?>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        extras.forEach { (k, v) ->
            when (v) { is String -> intent.putExtra(k, v); is Int -> intent.putExtra(k, v); is Boolean -> intent.putExtra(k, v) }
        }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Starts the screen that [intent] names, as Android would for the app's startActivity. */
    fun <T : Activity> follow(intent: Intent?, type: Class<T>): T {
        // Fails on a null intent, or one naming another screen, before anything is built.
        org.junit.Assert.assertEquals(type.name, intent?.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Whether a list dialog with rows is showing. */
    fun pickable() = (AppTesting.dialog()?.findViewById<LinearLayout>(ViewIds.mainLayout)?.childCount ?: 0) > 0

    /** Taps row [index] of the list dialog shown (DialogHelper.showListDialog). */
    fun pick(index: Int) {
        // The dialog can show only after the tap's work has run, so wait for it. An [index] past
        // the last row throws.
        waitFor("a list dialog") { AppTesting.dialog()?.findViewById<LinearLayout>(ViewIds.mainLayout) != null }
        AppTesting.dialog()!!.findViewById<LinearLayout>(ViewIds.mainLayout).getChildAt(index).performClick()
    }

    /** The texts of the rows of a ListView, all its TextViews of each row joined. */
    fun rows(list: ListView): List<String> = (0 until (list.adapter?.count ?: 0)).map { texts(list.adapter.getView(it, null, list)) }

    /** The rows of a paginated list (PaginatedListAdapter) loaded so far; drawing its loading row asks for the next page, as scrolling does. */
    fun loaded(list: ListView): List<Any> {
        val adapter = list.adapter ?: return emptyList()
        (0 until adapter.count).filter { adapter.getItem(it) == "loading" }.forEach { adapter.getView(it, null, list) }
        // Only non-String items count as data, so the loading marker is left out.
        return (0 until adapter.count).map { adapter.getItem(it) }.filter { it !is String }
    }

    /**
     * Walks children depth first and skips blank texts: a row with "A", an empty view and "B"
     * gives "A | B".
     */
    fun texts(v: View): String = if (v is TextView) v.text.toString() else if (v is android.view.ViewGroup)
        (0 until v.childCount).map { texts(v.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" | ") else ""

    /** The text of the newest toast (AlertManager shows its own view). */
    fun toast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString() ?: ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Consumes the next started intent even when it names another screen, and then returns null.
     */
    fun <T : Activity> started(activity: Activity, type: Class<T>): Intent? = shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == type.name }
}
