/*
 * Runs a three-step wizard for signing a contract digitally: pick a contract, pick or register a
 * cell phone, then open the contract PDF and sign it with a one-time code. Step titles and
 * descriptions come from two string arrays and are shown as rows of a RecyclerView. goToStep
 * removes every observer, updates both step statuses and builds a fresh view for the target step.
 * Each step view attaches its own observers to activity-level MutableLiveData fields, which
 * repository calls fill through postValue. The selected contract id, selected phone and captcha id
 * carry data from earlier steps into later requests.
 */
package com.cylaren.trader.view.digital_sign

import app.wizard.WizardStepAdapter as WizardAdapter
import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import activity.BaseActivity
import app.captcha.NewCaptchaRepository as CaptchaRepository
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.styleRadioButton
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.minutesPart
import com.cylaren.trader.controller.helper.extension.secondsPart
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import app.ui.binding.ActivityDigitalSignBinding
import databinding.LayoutCaptchaBinding
import databinding.LayoutIdentifyCellPhoneBinding
import databinding.LayoutSelectContractBinding
import databinding.LayoutSignContractBinding
import app.media.DialogHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.lifecycle.MutableLiveData
import app.dto.Captcha
import app.dto.CaptchaRequest
import app.dto.SendOtpRequest
import app.dto.CellPhoneDto as CellPhone
import app.dto.SignableContractsDto as Contract
import app.dto.SignContractQuery as SignContractRequest
import app.captcha.CaptchaResult
import service.ApiResult
import digitalsign.CellPhoneRepository as CellPhoneService
import digitalsign.DigitalSignOtpRepository
import digitalsign.OtpRequestResult
import digitalsign.SignContractResult
import digitalsign.ContractRepository
import digitalsign.ContractPreviewResult
import app.dto.DigitalSignatureContract
import java.io.File
import app.order3.WizardItemStatus as StepStatus
import app.order3.WizardItem as WizardStep

/**
 * Activity that hosts the wizard. An optional "contractId" extra preselects a contract and, after
 * a successful signing, leads to a dialog that can finish the activity with RESULT_OK.
 */
class DigitalSignPage : BaseActivity() {
    private lateinit var wizardAdapter: WizardAdapter
    /**
     * Null when the intent has no "contractId". showContinueDialog clears it, so the not-found
     * warning, the preselection and the continue dialog apply only until the first successful
     * signing.
     */
    private var initialContractId: Int? = null

    private val contracts = ContractRepository()
    private val signApi = CellPhoneService()

    /**
     * These LiveData fields belong to the activity, not to a step view, so their last value stays
     * held after a step is left. A view built later receives that held value as soon as it
     * observes, which is why several observers skip their first delivery.
     */
    private val contractsLiveData = MutableLiveData<ArrayList<Contract>>()
    private val cellPhonesLiveData = MutableLiveData<ArrayList<CellPhone>>()
    private val signResultLiveData = MutableLiveData<ApiResult>()
    private val identifyResultLiveData = MutableLiveData<ApiResult>()
    private val captchaLiveData = MutableLiveData<Captcha>()
    private val signWithOtpLiveData = MutableLiveData<Boolean>()
    private val sendOtpLiveData = MutableLiveData<ApiResult>()
    private val signOtpLiveData = MutableLiveData<ApiResult>()

    private lateinit var digitalSignBinding: ActivityDigitalSignBinding

    // ── state ──────────────────────────────────────────────────────────
    private var steps: ArrayList<WizardStep> = arrayListOf()
    /**
     * Reset to empty by every setupCaptchaLayout call and set whenever a captcha image arrives. It
     * is sent with the phone identification request.
     */
    private var captchaId = ""
    /**
     * -1 means no contract has been chosen. selectedContractTypeCodes then finds no match and
     * returns an empty list.
     */
    private var selectedContractId = -1
    /**
     * Set only by a click on a phone radio. It stays null until then, and the next-step handler
     * treats null like a matched phone.
     */
    private var selectedCellPhone: CellPhone? = null

    /* ─────────────────────────────────────────────────────────────────
     * lifecycle
     ----------------------------------------------------------------*/
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 100 matches the startActivityForResult call in showContract. A successful
        // return from the PDF viewer reveals the OTP signing form.
        if (requestCode == 100 && resultCode == RESULT_OK)
            signWithOtpLiveData.postValue(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hasExtra check is needed because Bundle.getInt returns 0 for a missing key, and 0
        // would otherwise look like a real contract id.
        initialContractId =
            if (intent.hasExtra("contractId")) intent.extras?.getInt("contractId") else null
        digitalSignBinding = ActivityDigitalSignBinding.inflate(layoutInflater)
        setContentView(digitalSignBinding.root)
        bindWizard(digitalSignBinding)
    }

    /* ─────────────────────────────────────────────────────────────────
     * wizard
     ----------------------------------------------------------------*/
    private fun buildSteps(): ArrayList<WizardStep> {
        // The descriptions are indexed by title position, so the description array needs at least
        // as many entries as the titles array.
        val desc = resources.getStringArray(R.array.digital_signature_step_descriptions)
        val titles = resources.getStringArray(R.array.digital_signature_step_titles)
        return ArrayList(titles.toList().mapIndexed { i, title ->
            val status = if (i == 0) StepStatus.ACTIVE else StepStatus.INACTIVE
            // Only the first step gets a real layout at start. The others hold an empty View until
            // goToStep builds their content.
            val view = if (i == 0) createContractView() else View(this)
            WizardStep(title, desc[i], view, status)
        })
    }

    private fun loadCellPhones() {
        // Each result replaces the phone list, and the observer in createIdentifyView rebuilds
        // every radio from it.
        signApi.getAllCellPhones()
            .enableLoading()
            .runOn(lifecycleScope, this)
            .onSuccess { cellPhonesLiveData.postValue(it) }
    }

    private fun loadContracts() {
        // A successful result feeds the contract radios in createContractView. The handler given
        // to onResult closes the activity.
        contracts.getSignableContracts()
            .enableLoading()
            .runOn(lifecycleScope, this)
            .onSuccess { contractsLiveData.postValue(it) }
            .onResult { finish() }
    }

    private fun loadCaptcha() {
        // A new repository is created per call. A Success posts the captcha for the image
        // observer, and any other result is cast to Failure so that its message can be shown.
        CaptchaRepository().getCaptcha()
            .enableLoading()
            .runOn(lifecycleScope, this)
            .onSuccess {
                when (it) {
                    is CaptchaResult.Success -> captchaLiveData.postValue(it.data)
                    else -> showMessage((it as CaptchaResult.Failure).message)
                }
            }
    }

    private fun loadContractStatus(cellPhoneId: Long) {
        // Confirms a phone that is not yet matched, using the phone's contactCode. The handler
        // given to onResult posts an error with an empty message, which the observer replaces with
        // the connection error text.
        signApi.confirmCellPhone(cellPhoneId)
            .enableLoading()
            .runOn(lifecycleScope, this)
            .onSuccess { signResultLiveData.postValue(it) }
            .onResult { signResultLiveData.postValue(ApiResult.Error("")) }
    }

    private fun bindWizard(binding: ActivityDigitalSignBinding) = with(binding) {
        setActionBarTitleRes(R.string.digital_signs)
        (descriptionTextView as TextView).text = getString(R.string.digital_sign_description)
        // steps must be built before submitList, because goToStep later changes these same objects
        // and only notifies the adapter.
        steps = buildSteps()
        wizardRecyclerView.layoutManager = LinearLayoutManager(this@DigitalSignPage)
        wizardAdapter = WizardAdapter()
        wizardAdapter.submitList(steps)
        wizardRecyclerView.adapter = wizardAdapter
    }

    private fun goToStep(current: Int, target: Int): Unit = with(digitalSignBinding) {
        // Each step view adds new observers when it is built. Clearing every observer owned by
        // this activity stops handlers from a discarded view from reacting, for example a contract
        // observer rebuilding radios in a layout that is no longer shown. This includes the
        // captcha observer added by setupCaptchaLayout.
        contractsLiveData.removeObservers(this@DigitalSignPage)
        cellPhonesLiveData.removeObservers(this@DigitalSignPage)
        captchaLiveData.removeObservers(this@DigitalSignPage)
        identifyResultLiveData.removeObservers(this@DigitalSignPage)
        signResultLiveData.removeObservers(this@DigitalSignPage)
        signWithOtpLiveData.removeObservers(this@DigitalSignPage)
        sendOtpLiveData.removeObservers(this@DigitalSignPage)
        signOtpLiveData.removeObservers(this@DigitalSignPage)

        // Example: goToStep(1, 2) marks step 1 DONE. A later goToStep(2, 0) marks step 2 INACTIVE
        // and step 0 ACTIVE, while step 1 keeps its DONE status.
        val goingForward = current < target
        steps[current].status = if (goingForward) StepStatus.DONE else StepStatus.INACTIVE
        // The old layout is swapped for an empty View so that the inactive row shows no content.
        steps[current].contentView = View(this@DigitalSignPage)
        wizardAdapter.notifyItemChanged(current)

        steps[target].status = StepStatus.ACTIVE
        steps[target].contentView =
            when (target) {
                0 -> createContractView()
                1 -> createIdentifyView()
                else -> createSignView()
            }
        wizardAdapter.notifyItemChanged(target)
        wizardRecyclerView.scrollToPosition(target)
    }

    private fun verifyPhone(model: CaptchaRequest) {
        // No loading indicator is enabled here. The identify button instead shows a non-cancelable
        // dialog before this call, and the identify observer dismisses it.
        signApi.identifyCellPhone(model)
            .runOn(lifecycleScope, this@DigitalSignPage)
            .onSuccess { identifyResultLiveData.postValue(it) }
            .onResult { identifyResultLiveData.postValue(ApiResult.Error("")) }
    }

    private fun sendOtp(model: SendOtpRequest) {
        // The OTP result is converted to an ApiResult so that the send-OTP observer handles
        // success and failure in one shape.
        DigitalSignOtpRepository().getOtp(model)
            .enableLoading()
            .runOn(lifecycleScope, this)
            .onSuccess { sendOtpLiveData.postValue(it.toApiResult()) }
    }

    private fun createIdentifyDialog(): Dialog =
        DialogHelper.showLayoutDialog(this, R.layout.dialog_cell_phone_identify).apply {
            setCancelable(false)
        }

    private fun showContinueDialog() {
        // The id is cleared before the dialog opens. Confirming sets RESULT_OK and closes the
        // activity. Declining leaves the user on the contract step that follows a signing.
        initialContractId = null
        DialogHelper.showConfirmDialog(
            this,
            description = getString(R.string.do_you_want_continue_to_order)
        ) {
            setResult(RESULT_OK); finish()
        }
    }

    /** The type codes of the contract picked in the first step, which the code and the signature are for. */
    private fun selectedContractTypeCodes(): List<Int> =
        contractsLiveData.value.orEmpty().filter { it.contractId == selectedContractId }.map { it.contractTypeCode }

    /**
     * Success maps to ApiResult.Success. Failure maps to an error that carries failureMessage.
     */
    private fun OtpRequestResult.toApiResult(): ApiResult = when (this) {
        is OtpRequestResult.Success -> ApiResult.Success
        is OtpRequestResult.Failure -> ApiResult.Error(failureMessage)
    }

    /**
     * Only Failure becomes an error. Every other subtype counts as success.
     */
    private fun SignContractResult.toApiResult(): ApiResult = when (this) {
        is SignContractResult.Failure -> ApiResult.Error(message)
        else -> ApiResult.Success
    }

    /**
     * An error shows its own message, which may be blank. Any other result shows the generic
     * success text.
     */
    private fun showResultMessage(result: ApiResult) {
        showMessage(
            when (result) {
                is ApiResult.Error -> result.message
                else -> getString(R.string.request_successful)
            }
        )
    }

    private fun submitOtp(model: SignContractRequest) {
        // The request carries the selected contract's type codes and the typed OTP. Its converted
        // result drives the signing observer, and the handler given to onResult closes the
        // activity.
        contracts.signContract(model)
            .enableLoading()
            .runOn(lifecycleScope, this)
            .onSuccess { signOtpLiveData.postValue(it.toApiResult()) }
            .onResult { finish() }
    }

    /** Fetches the preview of the picked contract, keeps it as a file and opens it in the viewer. */
    private fun loadContractPreview() {
        contracts.getContractPreview(selectedContractTypeCodes())
            .enableLoading()
            .runOn(lifecycleScope, this)
            .onSuccess {
                // Data opens the viewer. Failure shows its own message, and any other result shows
                // the download error text.
                if (it is ContractPreviewResult.Data) showContract(it.contract)
                else showMessage((it as? ContractPreviewResult.Failure)?.failureMessage ?: getString(R.string.download_error))
            }
    }

    private fun showContract(contract: DigitalSignatureContract) {
        // Each preview overwrites the same cached contract.pdf with the Base64-decoded content.
        // The viewer is told whether the OTP form is already open, and request code 100 ties its
        // return to onActivityResult.
        val file = File(cacheDir, "contract.pdf").apply { writeBytes(Base64.decode(contract.content, Base64.DEFAULT)) }
        startActivityForResult(
            /* intent = */ createIntent(
                ContractPdfViewerPage::class.java,
                bundleOf("contractPath" to Uri.fromFile(file), "isContractChecked" to (signWithOtpLiveData.value == true))
            ),
            /* requestCode = */ 100
        )
    }

    private fun createSignView(): View {
        // Shared by the send-OTP observer, which sets it on success, and startTimer, which counts
        // from it. Each sign view has its own copy.
        var startTime = 0L
        val binding = LayoutSignContractBinding.inflate(layoutInflater)

        // The code can be resent two minutes after it was sent
        fun startTimer() {
            lifecycleScope.launch {
                // The loop reads the clock again on every pass, so a late tick does not drift the
                // countdown. Example: 45000 ms after sending, the remaining time is 120000 − 45000
                // = 75000 ms.
                val endTime = 120000 + startTime
                while (endTime > System.currentTimeMillis()) {
                    val remaining = endTime - System.currentTimeMillis()
                    // The button is disabled and restyled on every pass, so the resend button
                    // stays locked until the loop ends.
                    binding.resendOtpButtonView.setEnabled(false)
                    binding.resendOtpButtonView.setTextColor(getColorCompat(R.color.black))
                    binding.resendOtpButtonView.text = getString(
                        R.string.remaining_time,
                        "${minutesPart(remaining)}:${secondsPart(remaining)}"
                    )
                    // The coroutine runs in lifecycleScope, so the countdown stops when the
                    // activity is destroyed.
                    delay(1000L)
                }
                binding.resendOtpButtonView.setEnabled(true)
                binding.resendOtpButtonView.setTextColor(getColorCompat(R.color.naturalColor))
                binding.resendOtpButtonView.text = getString(R.string.resend_code)
            }
        }

        // OK stays disabled until a code has been sent successfully.
        binding.okButton.setEnabled(false)

        // Both the button and the detail view open the same contract preview.
        listOf(binding.showContractPdf, binding.contractPdfDetailView)
            .forEach { view ->
                view.setOnClickListener { this@DigitalSignPage.loadContractPreview() }
            }

        /* ----------------------------------------------------------------
         * Send OTP
         * ----------------------------------------------------------------*/
        binding.sendOtpButtonView
            .setOnClickListener {

                // Only an empty captcha field blocks sending. The request is built from the
                // selected contract's type codes.
                when {
                    binding.captchaView.captchaEditText.text.toString().isEmpty() ->
                        showMessageRes(R.string.please_enter_captcha_code)

                    else -> this@DigitalSignPage.sendOtp(
                        SendOtpRequest(this@DigitalSignPage.selectedContractTypeCodes())
                    )
                }
            }
        // Adds a captcha observer for this view's captcha layout, which also receives any captcha
        // already held.
        this@DigitalSignPage.setupCaptchaLayout(binding.captchaView)
        binding.resendOtpButtonView
            .setOnClickListener {

                // Resending goes back to the send form, clears both inputs, locks OK and loads a
                // new captcha for the next send.
                binding.sendOtpForm.show()
                binding.putOtpForm.hide()
                binding.otpEditText.setText("")
                binding.captchaView.captchaEditText.setText("")
                binding.okButton.setEnabled(false)
                this@DigitalSignPage.loadCaptcha()
            }

        binding.stepTwoTextView
            .setOnClickListener {
                // Returns to the phone step. The signing step is marked INACTIVE.
                this@DigitalSignPage.goToStep(
                    current = 2,
                    target = 1
                )
            }

        binding.okButton
            .setOnClickListener {

                when {
                    // An empty code is the only input rejected before signing.
                    binding.otpEditText.text.toString().isEmpty() ->
                        showMessageRes(R.string.please_enter_otp)

                    else -> this@DigitalSignPage.submitOtp(
                        SignContractRequest(
                            this@DigitalSignPage.selectedContractTypeCodes(),
                            binding.otpEditText.text.toString()
                        )
                    )
                }
            }

        /* ----------------------------------------------------------------
         * Live data wiring
         * ----------------------------------------------------------------*/
        // A result already held from an earlier send belongs to an earlier visit and is skipped.
        var skipHeldOtpResult = this@DigitalSignPage.sendOtpLiveData.value != null
        // On success the OK button unlocks, the two-minute countdown starts and the code entry
        // form replaces the send form. On any failure a new captcha is loaded for another try.
        this@DigitalSignPage.sendOtpLiveData
            .observe(this@DigitalSignPage) {
                // LiveData hands a held value to a new observer once the owner is started, so the
                // first call is that old value. The flag drops exactly that one call.
                if (skipHeldOtpResult) { skipHeldOtpResult = false; return@observe }
                this@DigitalSignPage.showResultMessage(it)
                when (it) {
                    is ApiResult.Success -> {
                        binding.okButton.setEnabled(true)
                        startTime = System.currentTimeMillis()
                        startTimer()
                        binding.sendOtpForm.hide()
                        binding.putOtpForm.show()
                    }

                    else -> this@DigitalSignPage.loadCaptcha()
                }
            }

        // True shows the OTP form, hides the show-contract button and loads a captcha. The held
        // value is applied without skipping, so returning to this step for the same contract
        // reopens the form. Choosing a different contract resets it to false.
        this@DigitalSignPage.signWithOtpLiveData
            .observe(this@DigitalSignPage) {
                binding.signWithOtpForm.setVisibilityState(it)
                binding.showContractPdf.setVisibilityState(!it)
                if (it)
                    this@DigitalSignPage.loadCaptcha()
            }

        // A result already held from an earlier signing belongs to an earlier visit and is skipped.
        var skipHeldSignResult = this@DigitalSignPage.signOtpLiveData.value != null
        this@DigitalSignPage.signOtpLiveData
            .observe(this@DigitalSignPage) { result ->
                if (skipHeldSignResult) { skipHeldSignResult = false; return@observe }
                this@DigitalSignPage.showResultMessage(result)
                when (result) {
                    is ApiResult.Success -> {
                        // The continue dialog appears only when the activity was opened for a
                        // specific contract. Either way the wizard returns to the contract step,
                        // which reloads the contract list.
                        if (this@DigitalSignPage.initialContractId != null) {
                            this@DigitalSignPage.showContinueDialog()
                        }
                        this@DigitalSignPage.goToStep(
                            current = 2,
                            target = 0
                        )
                    }

                    else -> {}
                }
            }

        // The caller stores this root as the step's content view.
        return binding.root
    }

    private fun createIdentifyView(): View {
        // Builds the phone step, which lets the user choose a known phone or register a new number
        // with a captcha.
        val binding = LayoutIdentifyCellPhoneBinding.inflate(layoutInflater)

        // Loading is started before the observer is attached. The MutableLiveData delivers the
        // posted value to the observer once it subscribes.
        this@DigitalSignPage.loadCellPhones()
        this@DigitalSignPage.setupCaptchaLayout(binding.captchaView)

        // Every new list rebuilds the radios. Clicking one stores that phone, checks it and
        // enables the next-step button.
        this@DigitalSignPage.cellPhonesLiveData
            .observe(this@DigitalSignPage) { cellPhones ->
                binding.radioGroup.removeAllViews()
                // Each phone gets its own radio from createCellPhoneRadio, labelled with its
                // number.
                cellPhones
                    .forEach { cellPhone ->
                        binding.radioGroup
                            .apply {
                                addView(
                                    createCellPhoneRadio(cellPhone)
                                        .apply {
                                            setOnClickListener {
                                                binding.nextStepButton.setEnabled(true)
                                                this@DigitalSignPage.selectedCellPhone = cellPhone
                                                isChecked = true
                                            }
                                        }
                                )
                            }
                    }
            }

        // Stretches the prefix view of numberInputLayout to full height and centres its text next
        // to the number field.
        binding.numberInputLayout
            .findViewById<AppCompatTextView>(R.id.textinput_prefix_text)
            .apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                gravity = Gravity.CENTER
            }

        /* ─────────────────────────────── A D D   P H O N E ──────────── */
        binding.addPhoneNumberTextView
            .setOnClickListener {
                // Opening the new-number form locks the next step, clears the radio check and
                // fetches a captcha for identification.
                binding.nextStepButton.setEnabled(false)

                this@DigitalSignPage.resetPhoneForm(binding)
                this@DigitalSignPage.loadCaptcha()
            }

        // Kept outside the click handler so that the identify observer can dismiss the dialog the
        // last click opened.
        var identifyDialog: Dialog? = null

        /* ─────────────────────────────── V E R I F Y    N U M B E R ───────────── */
        binding.identifyButton
            .setOnClickListener {

                // validatePhoneForm has already shown the reason when it returns false.
                if (!this@DigitalSignPage.validatePhoneForm(binding)) {

                    return@setOnClickListener
                }

                // The number is entered without its "09" prefix
                val request = CaptchaRequest(
                    phone = "09${binding.numberEditText.text}",
                    id = this@DigitalSignPage.captchaId,
                    captcha = binding.captchaView.captchaEditText.text.toString()
                )
                // The dialog is shown before the request starts, because verifyPhone enables no
                // loading indicator.
                identifyDialog = this@DigitalSignPage
                    .createIdentifyDialog()
                this@DigitalSignPage.verifyPhone(request)

                // The captcha text is cleared right after sending. A failed identification then
                // loads a fresh captcha.
                binding.captchaView
                    .captchaEditText
                    .text
                    ?.clear()
            }

        /* ─────────────────────────────── B A C K   T O   L I ST ─────── */
        binding.backToListButton
            .setOnClickListener {

                this@DigitalSignPage.goToStep(
                    current = 1,
                    target = 0
                )
            }

        /* ─────────────────────────────── N E X T   S T E P ──────────── */
        binding.nextStepButton
            .setOnClickListener {

                // The first branch runs only for a selected phone whose isMatched() is false.
                // Example: with no phone selected, null == false is false, so the wizard moves
                // straight to step 2.
                if (this@DigitalSignPage.selectedCellPhone?.isMatched() == false) {

                    this@DigitalSignPage
                        .loadContractStatus(
                            cellPhoneId = this@DigitalSignPage
                                .selectedCellPhone?.contactCode ?: 0L
                        )
                } else
                    this@DigitalSignPage
                        .goToStep(
                            current = 1,
                            target = 2
                        )
            }

        /* ─────────────────────────────── L I V E - D A T A  S U B S C R I P T IO N */
        // A result already held from an earlier confirmation belongs to an earlier visit and is skipped.
        var skipHeldConfirmResult = this@DigitalSignPage.signResultLiveData.value != null
        // Handles the confirmation of an unmatched phone. An error locks the next step and reloads
        // the list, and a success moves on to signing.
        this@DigitalSignPage.signResultLiveData
            .observe(this@DigitalSignPage) {
                if (skipHeldConfirmResult) { skipHeldConfirmResult = false; return@observe }

                // For a blank error this shows a blank message first, and the branch below then
                // shows the connection error text.
                this@DigitalSignPage.showResultMessage(it)

                when (it) {
                    is ApiResult.Error -> {

                        this@DigitalSignPage
                            .showMessage(
                                it.message.ifBlank {
                                    this@DigitalSignPage
                                        .getString(R.string.connection_error)
                                }
                            )

                        // On error, the list is rebuilt from the server. removeAllViews clears
                        // the old radios right away, before the reload arrives.
                        binding.nextStepButton.setEnabled(false)
                        binding.radioGroup.removeAllViews()
                        this@DigitalSignPage.loadCellPhones()
                    }

                    else -> {
                        // The confirmed phone leads directly to the signing step.
                        this@DigitalSignPage
                            .showMessage(
                                this@DigitalSignPage
                                    .getString(R.string.request_successful)
                            )

                        this@DigitalSignPage
                            .goToStep(
                                current = 1,
                                target = 2
                            )
                    }
                }
            }

        // A result already held from an earlier identification belongs to an earlier visit and is skipped.
        var skipHeldIdentifyResult = this@DigitalSignPage.identifyResultLiveData.value != null
        // Handles identification of a new number. The dialog is dismissed first, whether the
        // result is an error or a success.
        this@DigitalSignPage.identifyResultLiveData
            .observe(this@DigitalSignPage) {
                if (skipHeldIdentifyResult) { skipHeldIdentifyResult = false; return@observe }

                identifyDialog?.dismiss()

                when (it) {
                    is ApiResult.Error -> {
                        this@DigitalSignPage
                            .showMessage(
                                it.message.ifBlank {
                                    this@DigitalSignPage
                                        .getString(R.string.connection_error)
                                }
                            )

                        // A failed identification needs a new captcha before the user can try
                        // again.
                        this@DigitalSignPage.loadCaptcha()
                    }

                    else -> {
                        this@DigitalSignPage
                            .showMessage(
                                this@DigitalSignPage
                                    .getString(R.string.request_successful)
                            )

                        // Clearing the number and collapsing the form returns the view to list
                        // mode. The list reload then shows the newly added phone.
                        binding.numberEditText.text?.clear()

                        binding.addPhoneNumberTextView.show()
                        binding.newPhoneNumberForm.hide()

                        binding.radioGroup.removeAllViews()
                        this@DigitalSignPage.loadCellPhones()
                    }
                }
            }

        return binding.root
    }

    /**
     * clearCheck unchecks every phone radio while the new-number form is shown.
     */
    private fun resetPhoneForm(binding: LayoutIdentifyCellPhoneBinding) {
        binding.radioGroup.clearCheck()
        binding.addPhoneNumberTextView.hide()
        binding.newPhoneNumberForm.show()
    }

    /**
     * Switches the captcha field to 10sp while it is empty and to 15sp once it has text. Only
     * afterTextChanged does anything.
     */
    private class CaptchaTextWatcher(
        private val binding: LayoutCaptchaBinding
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
            Unit

        override fun afterTextChanged(s: Editable?) {
            binding.captchaEditText.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                if (s?.isEmpty() == true) 10f else 15f
            )
        }
    }

    /**
     * Called once for each step view that has a captcha layout. captchaId is reset here, but the
     * observer below also receives the captcha already held, so the last image and its id come
     * back right away.
     */
    private fun setupCaptchaLayout(binding: LayoutCaptchaBinding) {
        captchaId = ""
        binding.captchaEditText.addTextChangedListener(CaptchaTextWatcher(binding))
        binding.refreshButton.setOnClickListener {
            binding.captchaEditText.text?.clear()
            loadCaptcha()
        }
        captchaLiveData.observe(this) {
            // The image and captchaId are updated together, so the id sent with a request matches
            // the image the user sees.
            val decoded = Base64.decode(it.image, Base64.DEFAULT)
            binding.captchaImageView
                .setImageBitmap(
                    BitmapFactory.decodeByteArray(
                        decoded,
                        0,
                        decoded.size
                    )
                )
            captchaId = it.captchaId
        }
    }

    /**
     * Builds the contract step. Contracts are loaded first, and the observer rebuilds one radio
     * per contract on every list.
     */
    private fun createContractView(): View = LayoutSelectContractBinding.inflate(layoutInflater).apply {
        loadContracts()

        contractsLiveData.observe(this@DigitalSignPage) { listOfContracts ->

            if (this@DigitalSignPage.initialContractId != null) {

                // Warns only when an id was passed and no loaded contract has it.
                if (listOfContracts.none { it.contractId == initialContractId })
                    showMessageRes(R.string.credit_contract_not_found)
            }

            // The empty text appears only when the list has no contracts.
            this.emptyTextView.setVisibilityState(listOfContracts.isEmpty())
            this.contractGroup.removeAllViews()
            listOfContracts
                .forEach { contract ->
                    val radioButton = RadioButton(this@DigitalSignPage)
                    this
                        .contractGroup
                        .apply {
                            // The group listener is set again for each contract, but every version
                            // does the same thing: any checked change enables the next step.
                            setOnCheckedChangeListener { _, _ ->
                                nextStepButton.setEnabled(true)
                            }

                            addView(radioButton)
                        }

                    radioButton
                        .apply {
                            styleRadioButton()
                            setText(contract.contractTypeTitle)

                            // Reacts only to a change to a different contract. It stores the new
                            // id and resets signWithOtpLiveData to false, so the OTP form stays
                            // hidden until the new contract's PDF has been viewed.
                            setOnCheckedChangeListener { _, isChecked ->
                                if (isChecked && this@DigitalSignPage.selectedContractId != contract.contractId) {
                                    this@DigitalSignPage.signWithOtpLiveData.value = false
                                    this@DigitalSignPage
                                        .selectedContractId = contract.contractId
                                }
                            }

                            // Example: with initialContractId 7 and contracts 3 and 7, only the
                            // second radio is checked, which runs the listeners above and stores
                            // 7. With no id, no radio is checked.
                            isChecked = (contract.contractId == initialContractId)
                        }
                }
        }

        // The button is enabled only after a contract radio is checked.
        nextStepButton.setOnClickListener {
            this@DigitalSignPage
                .goToStep(
                    current = 0,
                    target = 1
                )
        }
    }.root

    /**
     * Checks the number first and then the captcha, showing the first problem it finds. A null
     * text is not treated as empty.
     */
    private fun validatePhoneForm(binding: LayoutIdentifyCellPhoneBinding) = when {
        binding.numberEditText.text?.isEmpty() == true -> {
            showMessageRes(R.string.add_phone_number)
            false
        }

        binding.captchaView.captchaEditText.text?.isEmpty() == true -> {
            showMessageRes(R.string.please_enter_captcha_code)
            false
        }

        else -> true
    }

    /**
     * Creates a styled radio labelled with the phone's callPhone. The caller adds the click
     * handling.
     */
    private fun DigitalSignPage.createCellPhoneRadio(cellPhone: CellPhone) =
        RadioButton(this)
            .apply {
                styleRadioButton()
                setText(
                    cellPhone.callPhone
                )
            }
}
