/*
 * Shows the customer's trust membership screen. It asks the server whether the customer has an
 * active contract, resolves a MembershipState from that answer, and binds the request button,
 * terms checkbox, state label and last-request cards from it. Loading is a chain: loadActiveStatus
 * decides whether loadContractStatus is needed, either path ends in bindUi, and loadLastRequests
 * fills lastRequests alongside. contractState is the shared value that every binding and click
 * handler reads, so it must be set before bindUi runs. Registration and exit submissions reload
 * the status afterwards, which rebinds the screen with the new state.
 */
package com.cylaren.trader.controller.user

import adapter.TrustRequestAdapter
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.setDialogSizePercent
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.view.digital_sign.DigitalSignPage
import app.ui.binding.RequestInfoBinding
import app.ui.binding.TrustBinding
import app.ui.binding.TrustExitDialogBinding
import app.ui.binding.TrustRequestsDialogBinding
import java.io.File
import app.order3.SubmissionInfo
import app.data.trust.FileSaveResult
import app.data.trust.MembershipState
import app.data.trust.TextMessage
import app.data.trust.TrustContractRepository
import app.data.trust.TrustCustomerStateRepository
import app.data.trust.TrustExitTimeRepository
import app.data.trust.TrustRequestRepository
import app.data.trust.TrustSecurityRepository
import helper.UiHelper
import app.media.ActivityProvider
import app.media.Browser
import app.media.DialogHelper
import app.dto.AccountAction
import app.dto.RegistrationStatus

class TrustPage: BaseActivity() {

    /**
     * Both repositories are kept as fields because several loaders and submitters reuse them; the
     * other repositories are created per call.
     */
    private val stateRepository = TrustCustomerStateRepository()
    private val requestRepository = TrustRequestRepository()
    /**
     * Starts as a placeholder so the description has a value before the securities arrive; the
     * observer in bindUi formats whatever value is current.
     */
    private val descriptionText = MutableLiveData<String>("...")
    /**
     * Null until loadLastRequests succeeds. bindLastRequests treats null and empty alike for the
     * cards, but uses null to decide whether the list is visible.
     */
    private val lastRequests = MutableLiveData<ArrayList<RegistrationStatus>?>(null)

    private lateinit var trustBinding: TrustBinding
    /**
     * Stays NOT_DETERMINED until loadActiveStatus or loadContractStatus sets it; bindUi,
     * bindLastRequests and submitContractRequest all branch on it.
     */
    private var contractState = MembershipState.NOT_DETERMINED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        trustBinding = TrustBinding.inflate(layoutInflater)
        setContentView(trustBinding.root)
        setActionBarTitleRes(R.string.agah_trust)
        initUi()
    }

    private fun initUi() {
        DialogHelper.initDialogs(this)
        // The description load is independent of the status chain; its result goes through
        // descriptionText, so it may arrive before or after bindUi.
        loadDescription()
        loadActiveStatus()
    }

    private fun loadDescription() {
        TrustSecurityRepository()
            .getActiveSecurities()
            .runOn(lifecycleScope, null)
            .onSuccess {
                // Names of the active securities, or a placeholder when there are none
                descriptionText.setValue(
                    it.joinToString(separator = " و ") { it.securityName }.ifEmpty { "..." }
                )
            }
    }

    private fun loadActiveStatus(){
        stateRepository
            .getInquireStatusCustomerContract()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess {
                // Compared with true so that a null result falls into the else branch. Example:
                // null leads to USER_HAS_NOT_ACTIVE_CONTRACT and the register button.
                if (it == true) {
                    // The exact state is fetched only when a contract exists; bindUi is then
                    // called from loadContractStatus once that state is known.
                    loadContractStatus()
                } else {
                    contractState = MembershipState.USER_HAS_NOT_ACTIVE_CONTRACT
                    bindUi(trustBinding)
                }
                // Runs in both branches; its value reaches the cards through the lastRequests
                // observer, whichever load finishes first.
                loadLastRequests()
            }
            .onResult {
                finish()
            }
    }

    private fun loadContractStatus() {
        stateRepository
            .getCustomerState()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess {
                // The !! makes a null state throw instead of binding with a stale contractState.
                contractState = it!!
                bindUi(trustBinding)
            }
            .onResult {
                finish()
            }
    }

    private fun loadLastRequests(){
        requestRepository
            .getLastEnterAndExit()
            .enableLoading()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess{
                lastRequests.setValue(it)
            }
            .onResult {
                finish()
            }
    }

    private fun fetchRegistrationPdf(){
        TrustExitTimeRepository()
            .getValidTime()
            .enableErrorToast()
            .enableLoading()
            .runOn(lifecycleScope, this)
            .onSuccess {
                // The value from getValidTime is handed straight to showExitAlert, which places it
                // into the exit alert text.
                showExitAlert(it)
            }
    }

    private fun downloadPdf() {
        // The contract is saved under the app's external files directory, and the path ends in a
        // slash so it names that directory. The !! throws when the directory is unavailable.
        val path = "${application.getExternalFilesDir(null)!!.path}/"
        TrustContractRepository()
            .getContract(path)
            .enableLoading()
            .runOn(lifecycleScope, this)
            .onSuccess {
                when (it) {
                    is FileSaveResult.Error -> {
                        // A null message falls back to the generic save error string.
                        if (it.errorMessage == null) {
                            showMessageRes(R.string.save_error)
                        } else {
                            showMessage(it.errorMessage)
                        }
                    }
                    is FileSaveResult.Success -> openPdf(it.path)
                }
            }
            .onResult {
                showMessageRes(R.string.download_error)
            }
    }

    private fun fetchRequests(action: AccountAction) {
        // Only EXIT selects the exit list; every other action, including REGISTER, loads the
        // register list.
        val source = if (action == AccountAction.EXIT) {
            requestRepository.getExitRequests()
        } else {
            requestRepository.getRegisterRequests()
        }

        source
            .enableLoading()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess {
                showRequestsDialog(it, action)
            }
    }

    private fun submitContractRequest() {
        // A customer without a contract registers the contract and the trust together; any other
        // state, including NOT_DETERMINED, registers only the trust.
        val submission = when (contractState) {
            MembershipState.USER_HAS_NOT_ACTIVE_CONTRACT ->
                requestRepository.registerContractAndTrust()
            else -> requestRepository.registerTrust()
        }

        submission
            .enableLoading()
            .runOn(lifecycleScope, this)
            .onSuccess {
                when (it) {
                    is TextMessage.InfoMessage -> {
                        showMessage(it.message)
                        // Reloading the status refreshes contractState and rebinds the button, so
                        // after a successful registration it can switch to the exit request.
                        loadActiveStatus()
                    }
                    is TextMessage.ErrorMessage -> {
                        // The error offers a shortcut to DigitalSignPage, opened with an empty
                        // bundle.
                        UiHelper.showErrorWithAction(
                            context = this,
                            message = it.message,
                            actionText = getString(R.string.see_contracts),
                            actionCallback = {
                                startActivity(
                                    createIntent(DigitalSignPage::class.java, Bundle())
                                )
                            }
                        )
                    }
                }
            }
            .onResult {
                showMessageRes(R.string.unsuccesful_try_again)
            }
    }

    private fun submitWithDialog(dialog: Dialog) {
        requestRepository
            .storeExitRequest()
            .enableLoading()
            .runOn(lifecycleScope, this)
            .onSuccess {
                // The dialog stays open until the exit request succeeds; the status is then
                // reloaded to rebind the screen.
                dialog.dismiss()
                loadActiveStatus()
            }
            .onResult {
                showMessageRes(R.string.unsuccesful_try_again)
            }
    }

    private fun bindUi(binding: TrustBinding) {
        DialogHelper.resetDialogs()
        with(binding) {
            trustDescriptionView.show()

            // The observer is tied to the activity's lifecycle and receives the current value at
            // once, so the description shows even if it loaded earlier.
            this@TrustPage.descriptionText.observe(this@TrustPage){
                trustDescriptionText.text = getString(R.string.trust_description, it)
            }

            UiHelper.highlightDifferentText(
                textView = bashgahInfoText,
                fullText = getString(R.string.trust_bashgha_info, getString(R.string.bashgha_blog)),
                subString = getString(R.string.bashgha_blog),
                fullTextColor = R.color.dark,
                subStringColor = R.color.blue,
                clickableDifferentText = null,
                clickableSubString = { Browser.openUrl(this@TrustPage, "https://broker.example/cash-sweep") }
            )

            // The terms section is shown only to customers without a contract, and the click
            // handler below checks the box only while it is visible.
            trustTosView.setVisibilityState(contractState == MembershipState.USER_HAS_NOT_ACTIVE_CONTRACT)

            // Captured once per bind and used by the click handler, so the button keeps its role
            // until bindUi runs again.
            val isActive = contractState == MembershipState.USER_HAS_ACTIVE_STATE

            trustRequestTextView.apply {
                if (isActive) {
                    text = getString(R.string.trust_exit_request)
                    setBackgroundResource(R.drawable.shape_big_round_negative)
                } else {
                    text = getString(R.string.trust_register_request)
                    setBackgroundResource(R.drawable.shape_big_round_natural)
                }
                setOnClickListener {
                    if (isActive) {
                        // Active customers go to the exit flow: fetch the valid time, show the
                        // alert, then submit on confirm.
                        fetchRegistrationPdf()
                    } else {
                        // Example: a customer with no contract who has not ticked the box gets the
                        // confirmation message and nothing is sent. A customer in another inactive
                        // state has the terms hidden and submits directly.
                        if (trustTosView.isVisible && !trustTosCheckBox.isChecked) {
                            showMessageRes(R.string.confirm_trust_tos)
                            return@setOnClickListener
                        }

                        submitContractRequest()
                    }
                }
            }

            membershipStateTextView.apply {
                // When the state has no title resource the previous text is kept; the colour is
                // set in every case.
                contractState.getTitleRes()?.let {
                    text = getString(it)
                }

                setTextColor(
                    ActivityProvider.getColor2(contractState.getColorRes())
                )
            }

            // Tapping the highlighted contract name downloads and opens the contract PDF, while
            // tapping the rest of the sentence toggles the checkbox.
            UiHelper.highlightDifferentText(
                textView = trustTosTextView,
                fullText = getString(
                    R.string.trust_tos,
                    getString(R.string.register_contract),
                ),
                subString = getString(R.string.register_contract),
                fullTextColor = R.color.black,
                subStringColor = R.color.blue,
                clickableDifferentText = {
                    trustTosCheckBox.isChecked = !trustTosCheckBox.isChecked
                },
                clickableSubString = {
                    downloadPdf()
                }
            )

            // Observing here rather than in onCreate ties the card binding to a known
            // contractState, which bindLastRequests reads for visibility.
            observeLastRequests(binding)
        }
    }

    private fun observeLastRequests(binding: TrustBinding) {
        lastRequests.observe(this@TrustPage){
            bindLastRequests(binding, this, it)
        }
    }

    private fun bindLastRequests(
        binding: TrustBinding,
        trustPage: TrustPage,
        requests: ArrayList<RegistrationStatus>?
    ) {
        with(binding) {
            // Visible when the customer has no contract or the requests have loaded. Example: for
            // an active customer whose lastRequests is still null, the list stays hidden.
            lastRequestList.setVisibilityState(trustPage.contractState == MembershipState.USER_HAS_NOT_ACTIVE_CONTRACT || requests != null)

            // Default titles are set before the empty check so the cards read correctly even when
            // there are no requests.
            lastRegisterRequestView.lastRegister.text = trustPage.getString(
                R.string.last_request_,
                trustPage.getString(R.string.login)
            )

            lastExitRequestView.lastRegister.text = trustPage.getString(
                R.string.last_request_,
                trustPage.getString(R.string.exit)
            )

            // A null or empty list leaves both cards in their empty look.
            if (requests.isNullOrEmpty()) {
                return
            }

            // find takes the first matching entry, so when several register requests exist only
            // the first in list order is shown; the same holds for exit below.
            requests.find { it.findTrustType() == AccountAction.REGISTER }?.let {
                trustPage.bindRequestView(
                    requestView = lastRegisterRequestView,
                    registration = it
                )
            }

            requests.find { it.findTrustType() == AccountAction.EXIT }?.let {
                trustPage.bindRequestView(
                    requestView = lastExitRequestView,
                    registration = it
                )
            }
        }
    }

    private fun bindRequestView(
        requestView: RequestInfoBinding,
        registration: RegistrationStatus
    ) {
        with(requestView) {
            emptyRecordTextView.hide()
            lastRegistrationInfo.show()
            // The title is rewritten from the request's own type title, replacing the default set
            // in bindLastRequests.
            lastRegister.text = getString(R.string.last_request_, registration.trustTypeTitle)
            trustStateTextView.text = registration.stateTitle
            dateTextView.text = registration.formattedSubmitDate
            // An empty reason shows a dash placeholder instead of a blank field.
            reasonTextView.text = registration.actionReasonTitle
                .ifEmpty { "---" }
            historyTextView.text = getString(R.string.last_history_, registration.trustTypeTitle)
            historyTextView.setOnClickListener {
                // The history link loads the full list for this request's type and opens it in a
                // dialog.
                fetchRequests(registration.findTrustType())
            }
        }
    }

    private fun showExitAlert(pdfUrl: String?) {
        val dialogBinding = TrustExitDialogBinding.inflate(layoutInflater)
        val dialog = DialogHelper.showViewDialog(this, dialogBinding.root)

        dialog.setDialogSizePercent(width = 90)
        dialogBinding.apply {
            exitAlertTextView.text = getString(R.string.exit_alert, pdfUrl)
            confirmButton.setOnClickListener { submitWithDialog(dialog) }
            // Cancel only closes the dialog; no exit request is sent.
            cancelButton.setOnClickListener { dialog.dismiss() }
        }
    }

    private fun openPdf(fileContent: String) {
        val file = File(fileContent)
        // The authority, built from the package name plus .provider, must match a FileProvider
        // declared for this app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            this@TrustPage,
            this@TrustPage.packageName + ".provider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW)

        with(intent) {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            setDataAndType(uri, "application/pdf")
            // The grant flags let the receiving viewer open the content URI without access to the
            // app's own storage.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException ) {
            showMessageRes(R.string.pdf_reader_not_found)
        }
    }

    private fun showRequestsDialog(
        requests: ArrayList<SubmissionInfo>,
        securityType: AccountAction
    ) {
        val requestsBinding = TrustRequestsDialogBinding.inflate(layoutInflater)
        val dialog = DialogHelper.showViewDialog(this, requestsBinding.root)
        dialog.setDialogSizePercent(80, 70)

        // Only EXIT uses the exit title; every other action is labelled as login.
        val isExit = securityType == AccountAction.EXIT
        requestsBinding.closeButton.setOnClickListener {dialog.dismiss()}
        requestsBinding.requestsTitleTextView.text = getString(
            R.string.requests_of,
            if (isExit) getString(R.string.exit) else getString(R.string.login)
        )
        requestsBinding.trustRequestRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@TrustPage)
            // Each dialog gets a new adapter filled with the fetched list.
            adapter = TrustRequestAdapter().also {
                it.submitList(requests)
            }

            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
    }
}
