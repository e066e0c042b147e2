/*
 * Runs one step of an eKYC flow: it shows a loading layout, asks the activity-scoped KycViewModel
 * for payment data unless in query mode, and reacts to three LiveData streams for payment, upload
 * and query state. A successful payment with a next-step token calls retryProcess, and a missing
 * token sends the user to the result screen. A true query result moves on and starts the upload,
 * and any other result goes to the result screen. Upload updates switch the progress bar from
 * indeterminate to a percentage, and query updates switch it back.
 */
package co.dalvevel.ekyc.ui.kyc

import android.os.Bundle
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import co.dalvevel.ekyc.R
import co.dalvevel.ekyc.network.model.PaymentDoneResponse
import co.dalvevel.ekyc.network.model.QueryResponse
import co.dalvevel.ekyc.repository.component.ApiResult
import co.dalvevel.ekyc.repository.component.Response
import co.dalvevel.ekyc.ui.shared.dialog.DialogHelper
import kotlinx.android.synthetic.main.fragment_send_data.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import co.dalvevel.ekyc.util.IntentHelper
import util.ViewUtils
import co.dalvevel.ekyc.viewmodel.KycViewModel

class SendDataFragment : KYCFragment(R.layout.fragment_send_data) {

    /**
     * Scoped to the host activity through ownerProducer, so this fragment shares one KycViewModel
     * instance with other fragments of the same activity.
     */
    val viewModel: KycViewModel by viewModel(ownerProducer = { requireActivity() })

    override fun onResume() {
        super.onResume()
        // Arguments may be null, and the elvis then falls back to false, so a fragment created
        // without a bundle acts as non-query mode.
        val isQueryMode = arguments?.getBoolean("query", false) ?: false
        val processId = arguments?.getString("processId")
        // The early return skips the upload branch below, so a pending process for the given id
        // never calls startUpload from here.
        if (!isQueryMode && !processId.isNullOrEmpty() && viewModel.hasPendingProcess(processId)) {
            // A pending process keeps the loading layout in front of the payment layout
            layoutPayment?.visibility = View.INVISIBLE
            layoutProcessLoading?.visibility = View.VISIBLE
            return
        }
        val isUpload = arguments?.getBoolean("upload", false) ?: false
        // When the "upload" flag is set, the accept button is disabled before the upload starts
        // and navigation moves on.
        if (isUpload) {
            btnAccept?.isEnabled = false
            viewModel.startUpload()
            navigateToNext(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every view creation starts with loading visible and payment hidden, whatever the mode.
        layoutPayment?.visibility = View.INVISIBLE
        layoutProcessLoading?.visibility = View.VISIBLE

        // Payment data is only loaded when not in query mode
        val isQueryMode = arguments?.getBoolean("query", false) ?: false
        if (!isQueryMode) {
            viewModel.loadPaymentData()
        }

        // The observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
        // and are registered again on each onViewCreated.
        observeViewModel()
    }

    fun observeViewModel() {
        viewModel.paymentState.observe(viewLifecycleOwner) { handlePaymentState(this, it) }
        viewModel.uploadState.observe(viewLifecycleOwner) { handleUploadState(this, it) }
        viewModel.queryState.observe(viewLifecycleOwner) { handleProcessState(this, it) }
    }

    private fun handleUploadState(
        fragment: SendDataFragment,
        result: ApiResult<*>
    ) {
        // Only InProgress states touch the progress widgets, and every state still reaches
        // IntentHelper.handleResult below.
        if (result.status is Response.InProgress<*>) {
            // The isIndeterminate flag marks the switch: the first InProgress after an
            // indeterminate phase hides, reconfigures and shows the indicator again, and later
            // updates only change the text and progress. For example, percent 40 sets progress to
            // 40 and formats the percentage placeholder with 40.
            if (fragment.progressIndicator.isIndeterminate) {
                // Transition from indeterminate to percent-based progress
                ViewUtils.hide(fragment.progressIndicator)
                fragment.progressIndicator.isIndeterminate = false
                ViewUtils.show(fragment.progressIndicator)
                ViewUtils.show(fragment.tvProgress)
            }

            val currentPercent = (result.status as Response.InProgress<*>).percent
            fragment.tvStatus?.text = fragment.getString(R.string.sending_data)
            fragment.tvProgress?.text = fragment.getString(R.string.place_holder_percentage, currentPercent)

            fragment.progressIndicator?.progress = currentPercent
        }

        IntentHelper.handleResult(
            fragment,
            result,
            onError = { errorInfo ->
                val dialog = ErrorDialog(errorInfo, fragment)
                DialogHelper.create(dialog).show(fragment.childFragmentManager, null)
            }
        )


    }

    private fun handleProcessState(
        fragment: SendDataFragment,
        result: ApiResult<QueryResponse>
    ) {

        // This mirrors the upload handling: it resets the indicator to indeterminate and hides the
        // percentage text, and only on the first InProgress after a percentage phase.
        if (result.status is Response.InProgress<*>) {
            // Show indeterminate progress while processing
            if (!fragment.progressIndicator.isIndeterminate) {
                ViewUtils.hide(fragment.progressIndicator)
                fragment.progressIndicator.isIndeterminate = true
                ViewUtils.show(fragment.progressIndicator)
                fragment.tvStatus?.setText(R.string.process_data_pls_wait)
                fragment.tvProgress?.visibility = View.GONE
            }
        }

        // On success, a result of exactly true navigates onward and then starts the upload, while
        // false or a null response goes to the result screen. Errors open ProcessErrorDialog as a
        // child dialog.
        IntentHelper.handleResult(
            fragment,
            result,
            onSuccess = {
                if (it?.result == true) {
                    navigateToNext(this)
                    viewModel.startUpload()
                }else{
                    fragment.findNavController().navigate(R.id.action_sendDataFragment_to_resultFragment)
                }
            },
            onError = { errorInfo ->
                val errorDialog = ProcessErrorDialog(errorInfo, fragment)
                DialogHelper.create(errorDialog).show(fragment.childFragmentManager, null)
            }
        )


    }

    private fun handlePaymentState(
        fragment: SendDataFragment,
        result: ApiResult<PaymentDoneResponse>
    ) {
        // On success, a null or empty nextStepToken navigates to the result screen with a fixed
        // message, and a present token calls retryProcess. Dismissing finishes the host activity.
        IntentHelper.handleResult(
            fragment,
            result,
            onSuccess = {
                val nextToken = it?.nextStepToken
                if (nextToken.isNullOrEmpty()) {
                    fragment.findNavController().navigate(
                        R.id.action_sendDataFragment_to_resultFragment,
                        android.os.Bundle().apply { putString("message", "خطا در پیمنت") }
                    )
                } else {
                    fragment.viewModel.retryProcess()
                }
            },
            onDismiss = {
                fragment.activity?.finish()
            }
        )
    }

    /**
     * Gives KYCFragment this fragment's own NavController.
     */
    override fun getNavController(): NavController {
       return findNavController()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
