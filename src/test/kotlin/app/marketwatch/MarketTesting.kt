/*
 * Helpers for Robolectric tests of the market screens. load signs in through AppTesting, fetches
 * the base data on the main dispatcher and, only after that succeeds, the instruments CSV, then
 * blocks in waitFor until the instrument file is loaded; signedIn runs load before building its
 * Intent. The other helpers only read or touch a view tree: texts and find walk it depth first,
 * icon and pick find a child to click, and layout gives a root a fixed size.
 */
package app.marketwatch

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import testing.AppTesting
import com.cylaren.trader.controller.home.HomePage
import app.data.repository.CustomerRepository
import app.data.instrument.InstrumentRepository
import app.data.instrument.InstrumentCsvRepository
import app.settings.TradingSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** Helpers of the market and instrument tests: sign-in once per application, and what a screen shows. */
object MarketTesting {
    val server get() = AppTesting.server

    /** Signs the customer in (through the app's sign-in) and returns an Intent for [type] with [extras]. */
    fun signedIn(type: Class<out Activity>, vararg extras: Pair<String, Any>): Intent {
        load()
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        // Int, Long and Boolean keep their types, and an ArrayList goes in as a string list.
        // Anything else is stored as its toString, so a Double 1.5 arrives as the String "1.5".
        extras.forEach { (k, v) ->
            when (v) {
                is Int -> intent.putExtra(k, v)
                is Long -> intent.putExtra(k, v)
                is Boolean -> intent.putExtra(k, v)
                is ArrayList<*> -> @Suppress("UNCHECKED_CAST") intent.putStringArrayListExtra(k, v as ArrayList<String>)
                else -> intent.putExtra(k, v.toString())
            }
        }
        return intent
    }

    /**
     * Signs in and loads what LoadingPage loads, through the same repositories (its ship animations never end under
     * Robolectric): the base data (watch lists; the push hub connected) and the instruments file.
     */
    fun load(): Intent {
        AppTesting.signIn()
        // Set only in the innermost callback, so it stays false if either call fails or
        // loadFromFile returns false.
        var done = false
        CustomerRepository().baseDataFlow().runOn(CoroutineScope(Dispatchers.Main), null).onSuccess {
            app.order2.PushManager.reconnectIfIdle()
            InstrumentCsvRepository().getList().runOn(CoroutineScope(Dispatchers.Main), null).onSuccess {
                TradingSettings.setInstrumentsCsv(it)
                done = InstrumentRepository.loadFromFile()
            }
        }
        AppTesting.waitFor("the base data and instruments") { done }
        // The Intent is only built here; the caller starts HomePage.
        return Intent(RuntimeEnvironment.getApplication(), HomePage::class.java)
    }

    /** Every text shown under [view]. */
    fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    /** The action-bar icon of [page] drawn from [drawable]. */
    fun icon(page: Activity, drawable: Int): View {
        val box = page.findViewById<ViewGroup>(com.cylaren.asatrader.R.id.actionBarLeftBox)
        // first throws if no child's image was created from that resource id.
        return (0 until box.childCount).map { box.getChildAt(it) }.first {
            org.robolectric.Shadows.shadowOf(it.findViewById<android.widget.ImageView>(com.cylaren.asatrader.R.id.imageView).drawable).createdFromResId == drawable
        }
    }

    /** Picks the row titled [title] in the list dialog shown. */
    fun pick(title: String) {
        // The !! and first both throw when no dialog is shown or no row holds the title.
        val rows = AppTesting.dialog()!!.findViewById<ViewGroup>(com.cylaren.asatrader.R.id.mainLayout)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains(title) }.performClick()
    }

    /** The first view of [type] under [view]. */
    fun <T : View> find(view: View, type: Class<T>): T? = when {
        // The view itself is tested before its children, so a matching ViewGroup is returned
        // rather than a match inside it.
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /** Lays [view] out on a phone-sized screen so lists bind their rows. */
    fun layout(view: View, width: Int = 1080, height: Int = 1920) {
        // EXACTLY specs force the size, 1080 by 1920 pixels unless other sizes are given.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
    }
}
