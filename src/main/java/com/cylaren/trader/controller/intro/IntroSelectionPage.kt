/*
 * Lets the user choose between two intro paths, marking the intro as seen in AppSettings before
 * either one, then finishing so the back stack no longer holds this screen. The experienced path
 * passes an index to IntroPage, and the other starts it with no extras.
 */
package com.cylaren.trader.controller.intro

import android.os.Bundle
import android.widget.Button
import activity.BaseActivity
import com.cylaren.asatrader.R
import app.context.ViewIds
import app.settings.TradingSettings
import app.settings3.AppSettings

/**
 * User type selection screen.
 *
 * User picks "Experienced" (→ links page) or "Inexperienced" (→ full intro).
 */
class IntroSelectionPage : BaseActivity() {

    val settings: TradingSettings
        get() = TradingSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro_selection)
        setupButtons()
    }

    fun setupButtons() {
        findViewById<Button>(ViewIds.experiencedButton).setOnClickListener {
            AppSettings().isIntroSeen = true
            // IntroPage reads "pageIndex" as 4, opens the links page directly, locks swiping and
            // hides the indicator dots; without the extra it falls back to -1, the full flow.
            startActivityWithBundle(IntroPage::class.java, BaseActivity.BundleBuilder().putInt("pageIndex", 4))
            finish()
        }

        findViewById<Button>(ViewIds.inexperiencedButton).setOnClickListener {
            AppSettings().isIntroSeen = true
            startActivity2(IntroPage::class.java)
            finish()
        }
    }
}
