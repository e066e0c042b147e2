package com.cylaren.trader.controller.marketwatch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cylaren.asatrader.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DbgTest {
    fun dump(v: View, d: String = "") {
        println(d + v.javaClass.name + " " + (if (v.id > 0) v.resources.getResourceEntryName(v.id) else ""))
        if (v is ViewGroup) (0 until v.childCount).forEach { dump(v.getChildAt(it), "$d  ") }
    }
    @Test
    fun dbg() {
        val ctx = RuntimeEnvironment.getApplication()
        val v = LayoutInflater.from(ctx).inflate(R.layout.layout_marketwatch_management_item, null)
        dump(v)
        backend.MarketRoutes.state(app.marketwatch.MarketTesting.server).watches.add(backend.MarketRoutes.Watch(5, "اول", mutableListOf(1), false))
        val page = org.robolectric.Robolectric.buildActivity(MarketWatchesManagementPage::class.java, app.marketwatch.MarketTesting.signedIn(MarketWatchesManagementPage::class.java)).create().get()
        println("CREATED")
        val p = android.widget.FrameLayout(page)
        val r = LayoutInflater.from(page).inflate(R.layout.layout_marketwatch_management_item, p, false)
        dump(r)
        println(androidx.viewbinding.ViewBindings.findChildViewById<View>(v, R.id.defaultMarketWatchTitleTextView))
        println((v as ViewGroup).getChildAt(0).findViewById<View>(R.id.defaultMarketWatchTitleTextView))
        app.ui.binding.MarketWatchItemBinding.inflate(LayoutInflater.from(ctx), android.widget.FrameLayout(ctx), false)
    }
}
