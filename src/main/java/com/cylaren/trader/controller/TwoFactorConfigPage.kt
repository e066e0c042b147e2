/*
 * Runs a two-step wizard that turns two-factor login on or off, depending on the status fetched
 * from TwoFactorStatusRepository. The status arrives through enableStatusData and builds the step
 * list; the first step's button moves to step 1. Step 1 is a phone-number check when enabling and
 * an OTP entry when disabling. Each repository call runs on lifecycleScope and either posts into a
 * SingleLiveEvent watched by the page or handles its result directly. bindEnableStatus must set
 * enabled, abilityStatusTitle and pageTitle before buildWizardSteps or createActiveButton read
 * them.
 */
package com.cylaren.trader.controller

import app.wizard.WizardStepAdapter
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import activity.BaseActivity
import digitalsign.CellPhoneRepository
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.htmlToLinkedText
import com.cylaren.trader.controller.helper.extension.minutesPart
import com.cylaren.trader.controller.helper.extension.secondsPart
import app.ui.binding.TwoFactorConfigBinding
import app.ui.binding.TwoFactorPhoneBinding
import app.ui.binding.TwoFactorWizardOtpBinding
import app.dto.CellPhoneDto
import app.dto.Otp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.ui.SingleLiveEvent
import app.twofactor.ActivationResult
import app.twofactor.SendOtpRepository
import app.twofactor.SendResult
import app.twofactor.TwoFactorResult
import app.twofactor.TwoFactorState
import app.twofactor.TwoFactorStatusRepository
import app.media.ActivityProvider
import app.media.DialogHelper
import user.UserRepository
import util.ViewUtils
import app.order3.WizardItemStatus
import app.order3.WizardItem

class TwoFactorConfigPage : BaseActivity() {

    private val enableStatusData = SingleLiveEvent<TwoFactorState>()
    private val phoneNumbersData = SingleLiveEvent<ArrayList<CellPhoneDto>>()
    private val codeStatusData = SingleLiveEvent<SendResult>()

    /**
     * bindEnableStatus replaces this list as a whole, while goToStep changes its entries by index
     * 0 and 1, so it relies on the two steps that buildWizardSteps creates.
     */
    private var wizardSteps = arrayListOf<WizardItem>()
    private lateinit var binding: TwoFactorConfigBinding
    private lateinit var wizardAdapter: WizardStepAdapter

    /**
     * True means two-factor is currently on, so the wizard disables it; this flag picks every
     * string, the button style and the step-1 view.
     */
    private var enabled = false
    private lateinit var abilityStatusTitle: String
    private lateinit var pageTitle: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TwoFactorConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)

        loadTwoFactorState()
        enableStatusData.observe(this) {
            if (it == TwoFactorState.ERROR) {
                showMessageRes(R.string.error_occurred)
                finish()
            }
            // Any state other than ENABLED counts as not enabled and builds the enabling wizard.
            bindEnableStatus(binding, it == TwoFactorState.ENABLED)
        }
    }

    private fun loadTwoFactorState(){
        TwoFactorStatusRepository().getStatus()
            .runOn(lifecycleScope, this)
            .onSuccess {
                enableStatusData.postValue(it)
            }
            .onResult {
                finish()
            }
    }

    /**
     * With enabled true, abilityStatusTitle becomes the disabling string, which two_factor_login
     * embeds in the page title. Each call builds a new step list and a new adapter.
     */
    private fun bindEnableStatus(binding: TwoFactorConfigBinding, enabled: Boolean) {
        this.enabled = enabled
        // Both titles must be set here, before buildWizardSteps and createActiveButton read them.
        abilityStatusTitle = getString(if (this.enabled) R.string.disabling else R.string.enabling)
        pageTitle = getString(R.string.two_factor_login, abilityStatusTitle)
        setActionBarTitle(pageTitle)

        wizardSteps = buildWizardSteps()
        binding.wizardRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@TwoFactorConfigPage)
            wizardAdapter = WizardStepAdapter()
            wizardAdapter.submitList(wizardSteps)
            adapter = wizardAdapter
        }
    }

    /**
     * Builds two steps from parallel title and description lists, which must stay the same length
     * because descriptions is read by the title's index. Step 0 starts ACTIVE and holds the toggle
     * button; step 1 starts INACTIVE and holds an empty View.
     */
    private fun buildWizardSteps(): ArrayList<WizardItem> {
        val titles = arrayListOf(
            pageTitle,
            getString(if (enabled) R.string.enter_confirmation_code else R.string.phone_number_confirmation),
        )
        val descriptions = arrayListOf(
            getString(
                R.string.two_factor_description,
                abilityStatusTitle,
                getString(if (enabled) R.string.keep_it_enabled else R.string.enable_it)
            ),
            getString(
                if (enabled) R.string.disable_two_factor_description else R.string.enable_two_factor_description
            ),
        )
        val steps = ArrayList<WizardItem>()

        titles.forEachIndexed { index, title ->
            val state = if (index == 0) WizardItemStatus.ACTIVE else WizardItemStatus.INACTIVE
            val view = if (index == 0) createActiveButton() else View(this)
            steps.add(WizardItem(title, descriptions[index], view, state))
        }

        return steps
    }

    /**
     * Each call makes a new button whose click moves from step 0 to step 1; it uses the negative
     * shape when two-factor is on and the natural shape when it is off.
     */
    private fun createActiveButton(): View {
        val activateButton = AppCompatButton(this)
        activateButton.setOnClickListener {
            goToStep(0, 1)
        }
        activateButton.setBackgroundResource(if(enabled) R.drawable.shape_button_negative else R.drawable.shape_round_natural)
        activateButton.setTextColor(ActivityProvider.getColor2(R.color.light))
        activateButton.text = abilityStatusTitle
        return activateButton
    }

    /**
     * Both observers are removed first, so later status or phone-list events no longer reach the
     * old handlers; createPhoneNumberView registers its phone observer again. Moving forward marks
     * the source DONE and moving back marks it INACTIVE; either way its content becomes a blank
     * View. Example: goToStep(0, 1) marks step 0 DONE and fills step 1 with the OTP view when
     * enabled, or else the phone view.
     */
    private fun goToStep(fromIndex: Int, toIndex: Int) {
        enableStatusData.removeObservers(this)
        phoneNumbersData.removeObservers(this)
        wizardSteps[fromIndex].status = if (fromIndex < toIndex) WizardItemStatus.DONE else WizardItemStatus.INACTIVE
        wizardSteps[fromIndex].contentView = View(this)
        wizardAdapter.notifyItemChanged(fromIndex)

        wizardSteps[toIndex].status = WizardItemStatus.ACTIVE
        // A non-zero target gets a newly built view, and building it starts that view's network
        // request.
        wizardSteps[toIndex].contentView = if(toIndex == 0) createActiveButton() else if (enabled) createOtpView() else createPhoneNumberView()
        wizardAdapter.notifyItemChanged(toIndex)
        binding.wizardRecyclerView.smoothScrollToPosition(toIndex)
    }

    private fun createPhoneNumberView(): View {
        val phoneWizard = TwoFactorPhoneBinding.inflate(layoutInflater)
        loadPhoneNumbers()
        // Only a number that is both default and matched is shown and enables the button; if none
        // qualifies, a dialog shows an HTML error with clickable links instead.
        phoneNumbersData.observe(this) { cellPhones ->
            val number = cellPhones.firstOrNull { cell -> cell.isDefault && cell.isMatched() }
            if (number == null) {
                val alert =
                    DialogHelper.showMessageDialog(this, "", "", getString(R.string.close))
                val message = alert.findViewById<TextView>(R.id.descriptionTextView)
                val text = getString(R.string.empty_phone_number_error).htmlToLinkedText(1)
                message.text = text
                message.movementMethod = LinkMovementMethod()
            } else {
                phoneWizard.phoneNumberText.text = number.callPhone
                phoneWizard.enableTwoFactor.isEnabled = true
            }
        }
        phoneWizard.enableTwoFactor.setOnClickListener {
            fetchAbilityStatus()
        }
        return phoneWizard.root
    }

    /**
     * Activates two-factor; the page closes only on TwoFactorResult.Succeed, and any other result
     * just shows its message.
     */
    private fun fetchAbilityStatus() {
        TwoFactorStatusRepository().activate()
            .runOn(lifecycleScope, this)
            .onSuccess {
                showMessage(it.message)
                if (it is TwoFactorResult.Succeed)
                    finish()
            }
    }

    /**
     * Requests a deactivation code as soon as the view is built, and restarts the resend countdown
     * on each Sent result. Resend clears the input and requests again; the submit button is
     * enabled only while the input is non-empty.
     */
    private fun createOtpView(): View {
        loadCodeStatus()
        val otpBinding = TwoFactorWizardOtpBinding.inflate(layoutInflater)
        codeStatusData.observe(this) {
            if (it is SendResult.Sent) {
                // The countdown starts when the result is observed, not when the request was sent.
                startTimer(otpBinding, System.currentTimeMillis())
            }
        }
        otpBinding.apply {
            resendCodeTextView.setOnClickListener {
                otpCodeEditText.setText("")
                loadCodeStatus()
            }
            ViewUtils.onTextChanged(otpCodeEditText) { _: String ->
                disableTwoFactorButton.isEnabled = otpCodeEditText.text.toString().isNotEmpty()
            }
            disableTwoFactorButton.setOnClickListener {
                verifyOtpCode(otpCodeEditText.text.toString())
            }
        }
        return otpBinding.root
    }

    /**
     * Deactivates two-factor with the typed code; only ActivationResult.Succeed closes the page.
     */
    private fun verifyOtpCode(code: String) {
        TwoFactorStatusRepository().deactivate(Otp(code))
            .runOn(lifecycleScope, this)
            .onSuccess {
                showMessage(it.message)
                if (it is ActivationResult.Succeed)
                    finish()
            }
    }

    // Counts down two minutes before the code can be resent.
    private fun startTimer(code: TwoFactorWizardOtpBinding, startTime: Long) {
        // The loop runs on lifecycleScope, so it ends with the activity. Example: started at T,
        // countTo is T+120000 ms; with 75000 ms left, the link is disabled and its label joins
        // minutesPart and secondsPart of 75000 with a colon. Once the clock reaches countTo, the
        // link is enabled again and the loop breaks.
        lifecycleScope.launch {
            val countTo = startTime + (1000 * 60 * 2)
            while (true) {
                if (countTo > System.currentTimeMillis()) {
                    // The remaining time is read from the clock on every tick, so a late delay
                    // does not make the countdown drift.
                    val remaining = countTo - System.currentTimeMillis()
                    with(code.resendCodeTextView) {
                        isEnabled = false
                        text = getString(
                            R.string.remaining_time,
                            minutesPart(remaining) + ":" + secondsPart(remaining)
                        )
                        setTextColor(ActivityProvider.getColor2(R.color.black))
                    }
                    delay(1000)
                } else {
                    with(code.resendCodeTextView) {
                        isEnabled = true
                        text = getString(R.string.resend_code)
                        setTextColor(ActivityProvider.getColor2(R.color.naturalColor))
                    }
                    break
                }
            }
        }
    }

    private fun loadPhoneNumbers() {
        // The list is posted only on success; a failed request leaves the observer without a
        // value.
        CellPhoneRepository().getAllCellPhones()
            .runOn(lifecycleScope, this)
            .onSuccess {
                phoneNumbersData.postValue(it)
            }
    }

    private fun loadCodeStatus() {
        // A missing session username is sent as an empty string. Every result, sent or not, shows
        // its message and is posted, but only Sent starts the timer in createOtpView.
        SendOtpRepository().sendOtpForDeactivation(UserRepository.getSessionUsername().orEmpty())
            .runOn(lifecycleScope, this)
            .onSuccess {
                showMessage(it.message)
                codeStatusData.postValue(it)
            }
    }


}
