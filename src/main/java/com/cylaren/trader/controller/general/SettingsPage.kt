/*
 * Presents the app's preferences screen: setupViews reads each stored value from one AppSettings
 * instance into the views and attaches listeners that write every change straight back, so only
 * the quantity field needs an explicit save, done on its enter action. Choosing a theme goes
 * through applyNightMode, which applies the mode and raises the settings override flag;
 * onBackPressed turns that flag into RESULT_OK for the launching screen and clears it. The
 * screen-timeout bar stores values only while the application object reports the write-settings
 * permission, and the toolbar refresh icon resets all settings and rebuilds the views from the
 * restored values.
 */
package com.cylaren.trader.controller.general

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatDelegate
import androidx.transition.TransitionManager
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.Trader
import com.cylaren.trader.controller.TwoFactorConfigPage
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.applyNumberFormat
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.postDelayed2
import com.cylaren.trader.controller.helper.extension.stripCommas
import com.cylaren.trader.controller.helper.extension.toggleVisibility
import com.warkiz.tickseekbar.OnSeekChangeListener
import com.warkiz.tickseekbar.SeekParams
import com.warkiz.tickseekbar.TickSeekBar
import app.settings3.AppSettings
import showcase.Showcase
import kotlinx.android.synthetic.main.activity_settings.*
import util.ViewUtils
import app.ui.AnalyticsLogger
import app.media.DialogHelper

class SettingsPage : BaseActivity() {

    /**
     * Every reader and writer on this screen, including the pickers and the seek bar listener,
     * goes through this one instance.
     */
    private val settings = AppSettings()

    /**
     * Shows or hides the user-setting section on each tap of its button; the view argument is not
     * used.
     */
    private fun toggleUserSettingLayout(view: View?) {

        val viewGroup = userSettingLayout.parent as ViewGroup
        // animate the layout change of the parent while the section is toggled
        TransitionManager.beginDelayedTransition(viewGroup)
        userSettingLayout.toggleVisibility()
    }

    /**
     * Commas added by the number formatting are stripped and blank input becomes 0, so "1,500" is
     * saved as 1500 and an empty field as 0.
     */
    private fun saveDefaultQuantity() {
        val input = defaultQuantityEditText.text.stripCommas().takeUnless {
            it.isBlank()
        } ?: "0"
        settings.setDefaultQuantity(input.toLong())
    }

    private fun showFinanceSourcePicker(view: View?) {
        // Titles keep the order returned by getAccounts, so the index picked in the dialog maps
        // back to the same account in financeList.
        val financeList = settings.getAccounts(resources)
        val sourceList = financeList.map {
            it.accountTitle
        }

        DialogHelper.showListDialog(this, ArrayList(sourceList)) {
            settings.selectAccount(financeList[it])
            // The label is read back from findSelectedAccount instead of the picked entry, so it
            // shows what settings now reports as selected.
            defaultFinanceSourceTextView.text =
                settings.findSelectedAccount(resources)?.accountTitle


        }
    }

    @SuppressLint("InlinedApi")
    private fun requestWriteSettingPermission() {
        val message = getString(R.string.write_setting_permission_description)

        // Only the positive button leads on; cancelling leaves the permission missing, so the seek
        // bar still snaps back to 0 when released.
        val onPositiveClick = Runnable { openWriteSettingsScreen() }

        DialogHelper.showConfirmDialog(this, "", message, "باشه", "انصراف",
            null, onPositiveClick)
    }

    private fun openWriteSettingsScreen() {
        // Opens the system page where this app can be granted permission to modify system
        // settings; the package URI points the page at this app's own entry.
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        intent.data = Uri.parse("package:$packageName")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Applies the stored theme mode app-wide with a fade window animation; the override flag
     * raised here is what onBackPressed later reports as RESULT_OK.
     */
    private fun applyNightMode() {
        AppCompatDelegate.setDefaultNightMode(settings.getThemeMode())
        window.setWindowAnimations(R.style.WindowFadeAnimationTransition)
        settings.setOverrideEnabled(true)

    }

    private fun setupToolbar() {
        setActionBarTitleRes(R.string.settings)
        setupBackButton()

        addLeftIcon(R.drawable.icon_refresh_white) {
            // restore the defaults, rebuild the views, then apply the restored night mode
            settings.resetSettings()
            postDelayed2(300L) { setupViews() }
            postDelayed2(1000L) { applyNightMode() }
        }

    }

    private fun setupStartPageButton() {
        val startPageList = listOf(
            getString(R.string.market_watch),
            getString(R.string.orders),
            getString(R.string.assets),
            getString(R.string.more)).map {
            "${getString(R.string.tab)} $it"
        }
        // getDefaultStartPage is used as an index into these four labels, so it must fall in 0..3;
        // a stored 1 shows the orders tab label.
        defaultStartPageButton.text = startPageList[settings.getDefaultStartPage()]

        defaultStartPageButton.setOnClickListener {
            showStartPagePicker(startPageList, it)
        }
    }

    private fun setupNightModeButton() {

        // Maps the stored mode to a position in night_mode_states: off is 0, on is 1, and
        // follow-system or any other mode is 2; showNightModePicker applies the inverse mapping.
        val selectedIndex = when (settings.getThemeMode()) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> 2
            AppCompatDelegate.MODE_NIGHT_NO -> 0
            AppCompatDelegate.MODE_NIGHT_YES -> 1
            else -> 2
        }
        val nightModeStates = resources.getStringArray(R.array.night_mode_states)


        nightModeButton.text = nightModeStates[selectedIndex]

        nightModeButton.setOnClickListener {
            showNightModePicker(nightModeStates, it)
        }
    }

    /**
     * Sends RESULT_OK only when a theme change or reset raised the override flag, then clears the
     * flag so later back presses send no result.
     */
    override fun onBackPressed() {
        if (settings.isOverrideEnabled()) {
            settings.setOverrideEnabled(false)
            setResult(Activity.RESULT_OK)
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        // Builds every section from stored values; the same method runs again after the toolbar
        // reset.
        setupViews()

    }

    private fun setupSeekBar() {

        // Progress runs 0..100 over two hours: a stored 1,800,000 ms is 1800000/1000/60/60 = 0.5
        // hours, and 0.5/2*100 gives 25.
        seekBar.max = 100f
        // the bar covers two hours of screen timeout
        val progress =
            settings.getScreenTimeout().toFloat() / 1000 / 60 / 60 / 2 * 100

        seekBar.setProgress(progress)


        seekBar.setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onStopTrackingTouch(seekBar: TickSeekBar?) {
                if ((application as Trader).hasWriteSettingsPermission()) {
                    if (seekBar != null) {
                        // Converts progress back to whole minutes, then milliseconds: 25 gives
                        // 25/50*60 = 30 minutes, or 1,800,000 ms, and 100 gives 120 minutes; toInt
                        // truncates, so 33.3 gives 39.96 and stores 39 minutes.
                        settings.setScreenTimeout((seekBar.progressFloat / 50 * 60).toInt() * 60 * 1000)
                    }
                    // A stored timeout of 0, as set when the bar sits at the far left, applies
                    // defaultScreenTimeout instead (itself 0 while nothing has stored one).
                    val selectedTheme = settings.getScreenTimeout().takeIf { it != 0 }
                        ?: settings.defaultScreenTimeout
                    (application as Trader).applyScreenTimeout(selectedTheme)
                } else {
                    // Without the permission nothing is stored and the thumb returns to the left
                    // end.
                    seekBar?.setProgress(0f)
                }
            }

            override fun onStartTrackingTouch(seekBar: TickSeekBar?) {
                // Asking at touch start lets the user grant access before releasing; the release
                // handler checks the permission again.
                if ((application as Trader).hasWriteSettingsPermission().not()) {
                    requestWriteSettingPermission()
                }
            }

            override fun onSeeking(seekParams: SeekParams?) {
            }

        })
    }

    /**
     * Each switch is set from storage before its listener is attached, so on the first pass
     * loading a value does not write it back.
     */
    private fun setupSwitches() {

        playSoundSwitch.isChecked = settings.isPlaySound()
        playSoundSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onPlaySoundChanged(buttonView, isChecked)
        }


        showNumberSignSwitch.isChecked = settings.isNumberSignShown()
        showNumberSignSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onShowNumberSignChanged(buttonView, isChecked)
        }

        showDateInTimeBarSwitch.isChecked = settings.isShowDateEnabled()
        showDateInTimeBarSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onShowDateInTimeBarChanged(buttonView, isChecked)
        }
    }

    // Setup
    private fun setupViews() {
        setupToolbar()

        setupDefaultViews()

        // The enabling and disabling strings are joined with a slash and passed as the format
        // argument of two_factor_login.
        val title = "${getString(R.string.enabling)}/${getString(R.string.disabling)}"
        twoFactorConfigTitle.text = getString(R.string.two_factor_login, title)
        twoFactorConfig.setOnClickListener {
            openTwoFactorConfig(it)
        }

        setupNightModeButton()
        setupSeekBar()


        setupStartPageButton()

        setupAppGuides()

        setupSwitches()

    }

    private fun setupDefaultViews() {
        userSettingButton.setOnClickListener {
            toggleUserSettingLayout(it)
        }

        defaultQuantityEditText.setText(
            settings.getDefaultQuantity().formatLong())
        defaultQuantityEditText.applyNumberFormat()

        // This enter action is the only path that calls saveDefaultQuantity, so an edit left
        // without pressing enter is not stored.
        ViewUtils.setOnEnterAction(defaultQuantityEditText) {
            saveDefaultQuantity()
        }

        defaultFinanceSourceTextView.text =
            settings.findSelectedAccount(resources)?.accountTitle

        defaultFinanceSourceTextView.setOnClickListener {
            showFinanceSourcePicker(it)
        }

        val watchGroups =
            resources.getStringArray(R.array.market_watch_groups)

        // getDefaultMarketWatchGroup indexes market_watch_groups, so it must stay within that
        // array; showMarketWatchPicker stores indices of the same array.
        defaultMarketWatchTextView.text =
            watchGroups[settings.getDefaultMarketWatchGroup()]

        defaultMarketWatchTextView.setOnClickListener {
            showMarketWatchPicker(watchGroups, it)
        }

        equilibriumPointSwitch.isChecked =
            settings.isEquilibriumPointShown()

        // These handlers pass their checked argument straight to settings, while the ones in
        // setupSwitches read the switch back; both give the same state.
        equilibriumPointSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onEquilibriumPointChanged(buttonView, isChecked)
        }

        errorControlSwitch.isChecked =
            settings.isErrorControlEnabled()

        errorControlSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onErrorControlChanged(buttonView, isChecked)
        }


        orderConfirmationSwitch.isChecked =
            settings.isOrderConfirmationShown()

        orderConfirmationSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onOrderConfirmationChanged(buttonView, isChecked)
        }

        tradeMessageSwitch.isChecked =
            settings.isTradeMessageShown()

        tradeMessageSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onTradeMessageChanged(buttonView, isChecked)
        }

        brokerMessageSwitch.isChecked = settings.isBrokerMessageShown()

        brokerMessageSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onBrokerMessageChanged(buttonView, isChecked)
        }


        bourseMessageSwitch.isChecked =
            settings.isBourseMessageShown()

        bourseMessageSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onBourseMessageChanged(buttonView, isChecked)
        }

    }


    private fun showStartPagePicker(startPageList: List<String>, view: View?) {

        DialogHelper.showListDialog(this, ArrayList(startPageList)) {
            // The picked index is stored as is, which is why setupStartPageButton can index the
            // same list with it.
            settings.setDefaultStartPage(it)
            defaultStartPageButton.text = startPageList[it]
        }
    }

    private fun showNightModePicker(nightModeStates: Array<String>, view: View?) {
        // The dialog is built from the same night_mode_states array passed in, so its indices line
        // up with nightModeStates.
        DialogHelper.showSelectDialog(this, R.array.night_mode_states) {
            nightModeButton.text = nightModeStates[it]


            settings.setThemeMode(when (it) {
                0 -> AppCompatDelegate.MODE_NIGHT_NO
                1 -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            })

            // The logged value is read back from settings: "toSystemSetting" for follow-system, 0
            // for off, 1 for on and -1 for anything else.
            val desc: Any = when (settings.getThemeMode()) {
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> "toSystemSetting"
                AppCompatDelegate.MODE_NIGHT_NO -> 0
                AppCompatDelegate.MODE_NIGHT_YES -> 1
                else -> -1
            }

            AnalyticsLogger.logWithParam("setting_darkMode_change", "status", desc)

            // Runs last, once the label, stored mode and log entry are in place.
            applyNightMode()
        }
    }


    private fun onPlaySoundChanged(compoundButton: CompoundButton, _checked: Boolean) {
        settings.setPlaySound(playSoundSwitch.isChecked)
    }

    private fun onShowNumberSignChanged(compoundButton: CompoundButton, _checked: Boolean) {
        settings.setNumberSignShown(showNumberSignSwitch.isChecked)
    }

    private fun onShowDateInTimeBarChanged(compoundButton: CompoundButton, _checked: Boolean) {
        settings.setShowDateEnabled(showDateInTimeBarSwitch.isChecked)

    }

    private fun setupAppGuides() {

        showAppGuidesLayout.setOnClickListener {
            onShowAppGuidesClicked(it)
        }
    }

    private fun onShowAppGuidesClicked(view: View?) {

        // Resetting the guides also clears the assets-report guide flag, as part of the same action.
        settings.setAssetsReportGuideShown(false)
        // Clearing the guide records kept by Showcase lets the guides show again; the message
        // dialog then confirms the reset.
        Showcase.resetShownGuides(this)
        DialogHelper.showMessageDialog(this, description = getString(R.string.your_request_accomplished),
            yesButton = getString(R.string.close))
    }

    private fun openTwoFactorConfig(view: View?) {
        // Starts the two-factor screen with an empty extras bundle.
        startActivity(createIntent(TwoFactorConfigPage::class.java, Bundle()))
    }

    private fun onOrderConfirmationChanged(button: CompoundButton, checked: Boolean) {
        settings.setOrderConfirmationShown(checked)
    }

    private fun onTradeMessageChanged(button: CompoundButton, checked: Boolean) {
        settings.setTradeMessageShown(checked)
    }

    private fun onBrokerMessageChanged(button: CompoundButton, checked: Boolean) {
        settings.setBrokerMessageShown(checked)
    }

    private fun onBourseMessageChanged(button: CompoundButton, checked: Boolean) {
        settings.setBourseMessageShown(checked)
    }

    private fun showMarketWatchPicker(watchGroups: Array<String>, view: View?) {
        // Stores the picked position and shows the label at that position, the same pairing that
        // setupDefaultViews reads on the next build.
        DialogHelper.showListDialog(this, ArrayList(watchGroups.toList())) {
            settings.setDefaultMarketWatchGroup(it)
            defaultMarketWatchTextView.text = watchGroups[it]
        }
    }

    private fun onEquilibriumPointChanged(button: CompoundButton, checked: Boolean) {
        settings.setEquilibriumPointShown(checked)
    }

    private fun onErrorControlChanged(button: CompoundButton, checked: Boolean) {
        settings.setErrorControlEnabled(checked)
    }

}
