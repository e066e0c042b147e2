/*
 * Five setup objects, each filling an ErrorDialogBuilder or ConfirmationDialogBuilder that
 * DialogHelper then turns into a dialog. Each is a class implementing the builder's function type,
 * so a screen can pass an instance wherever a setup lambda is expected. Retry buttons call back
 * into the owning screen's view model: startUpload for an upload, sendData for the check. Cancel
 * finishes the hosting activity. Each object keeps its fragment or activity for as long as the
 * dialog holds it.
 */
package co.dalvevel.ekyc.ui.kyc

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import co.dalvevel.ekyc.R
import co.dalvevel.ekyc.network.model.CompleteSejamProfileResponse
import co.dalvevel.ekyc.repository.component.ErrorInfo
import co.dalvevel.ekyc.ui.shared.dialog.ConfirmationDialogBuilder
import co.dalvevel.ekyc.ui.shared.dialog.ErrorDialogBuilder

/** Camera and microphone were refused: asks again, or (never ask again: [exit]) sends to the settings and closes. */
class PermissionRationale(private val context: KYCActivity, private val exit: Boolean) : (ErrorDialogBuilder) -> Unit {
    override fun invoke(builder: ErrorDialogBuilder) {
        // No negativeAction is set, so closing the dialog any way other than its button runs
        // nothing and leaves the screen as it is.
        builder.message = context.getString(R.string.kyc_permission_rationale)
        // DialogHelper dismisses the dialog before this runs. With exit set, the app's own details
        // page in system settings is opened and the activity finished, rather than asking again.
        builder.positiveAction = {
            if (exit) {
                context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName)))
                context.finish()
            } else {
                context.requestRecordAndCameraPermissions()
            }
        }
    }
}

/** The upload of the media failed: send again, or leave the flow. */
class ErrorDialog(private val error: ErrorInfo, private val fragment: SendDataFragment) : (ConfirmationDialogBuilder) -> Unit {
    override fun invoke(builder: ConfirmationDialogBuilder) {
        // A server message wins; when ErrorInfo has none, the generic connection text is shown
        // instead.
        builder.message = error.message ?: fragment.getString(R.string.kyc_error_connection)
        builder.positiveBtnConfig = fragment.getString(R.string.kyc_retry)
        builder.negativeBtnConfig = fragment.getString(R.string.kyc_cancel)
        builder.onPositiveAction = { fragment.viewModel.startUpload() }
        // activity is null once the fragment is detached, and then cancel only closes the dialog.
        builder.onNegativeAction = { fragment.activity?.finish() }
    }
}

/** The automatic check failed: check again, or leave the flow. */
class ProcessErrorDialog(private val error: ErrorInfo, private val fragment: SendDataFragment) : (ConfirmationDialogBuilder) -> Unit {
    override fun invoke(builder: ConfirmationDialogBuilder) {
        builder.message = error.message ?: fragment.getString(R.string.kyc_error_connection)
        builder.positiveBtnConfig = fragment.getString(R.string.kyc_retry)
        builder.negativeBtnConfig = fragment.getString(R.string.kyc_cancel)
        // Unlike ErrorDialog, retry here reruns sendData, the check step, and does not restart the
        // upload.
        builder.onPositiveAction = { fragment.viewModel.sendData() }
        builder.onNegativeAction = { fragment.activity?.finish() }
    }
}

/** The Sejam profile is not complete: tells the status and leaves the flow. */
class SejamProfileDialogContent(private val response: CompleteSejamProfileResponse?, private val fragment: CompleteSejamProfileFragment) : (ConfirmationDialogBuilder) -> Unit {
    override fun invoke(builder: ConfirmationDialogBuilder) {
        builder.title = fragment.getString(R.string.kyc_sejam_incomplete)
        // A null response or a null status leaves the message empty. Both buttons finish the
        // activity, so the flow ends whichever is chosen.
        builder.message = response?.sejamStatus
        builder.positiveBtnConfig = fragment.getString(R.string.kyc_ok)
        builder.negativeBtnConfig = fragment.getString(R.string.kyc_cancel)
        builder.onPositiveAction = { fragment.activity?.finish() }
        builder.onNegativeAction = { fragment.activity?.finish() }
    }
}

/** The upload before the contract failed: send again, or leave the flow. */
class UploadFailedDialogConfig(private val fragment: AgreementFragment, private val error: ErrorInfo) : (ConfirmationDialogBuilder) -> Unit {
    override fun invoke(builder: ConfirmationDialogBuilder) {
        builder.message = error.message ?: fragment.getString(R.string.kyc_error_connection)
        builder.positiveBtnConfig = fragment.getString(R.string.kyc_retry)
        builder.negativeBtnConfig = fragment.getString(R.string.kyc_cancel)
        // Same retry-or-leave shape as ErrorDialog, but bound to AgreementFragment, so retry
        // restarts the upload from the contract screen.
        builder.onPositiveAction = { fragment.getViewModel().startUpload() }
        builder.onNegativeAction = { fragment.activity?.finish() }
    }
}
