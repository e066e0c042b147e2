package co.dalvevel.ekyc.ui.home

import android.content.Intent
import androidx.fragment.app.DialogFragment
import co.dalvevel.ekyc.R
import co.dalvevel.ekyc.persistence.entities.Process
import co.dalvevel.ekyc.ui.kyc.KYCActivity
import co.dalvevel.ekyc.ui.shared.dialog.ConfirmationDialogBuilder
import co.dalvevel.ekyc.util.IntentHelper
import co.dalvevel.ekyc.viewmodel.DashboardViewModel
import org.koin.android.ext.android.get

/** The module is switched off: leaves it. */
class CloseAppAction(private val activity: HomeActivity) : () -> Unit {
    /**
     * finish() leaves the home, so the module closes when its switch is off.
     */
    override fun invoke() = activity.finish()
}

/** Reads the module's switch again. */
class RetryConfigAction(private val activity: HomeActivity) : () -> Unit {
    /**
     * load() sets configState again, and the home reacts to the new value.
     */
    override fun invoke() {
        val viewModel = activity.dashboardViewModel.value as DashboardViewModel
        IntentHelper.launch(viewModel) { viewModel.load() }
    }
}

/** Starts a new process in place of the stored one. */
class NewProcessAction(
    private val activity: HomeActivity,
    private val process: Process,
    private val mobile: String?,
    private val nationalCode: String?,
) : (DialogFragment) -> Unit {
    /**
     * A mobile or national code given here wins over the stored process's; a null one falls back
     * to the process.
     */
    override fun invoke(dialog: DialogFragment) {
        activity.startActivity(
            Intent(activity, KYCActivity::class.java)
                .putExtra("ExtraNationalCode", nationalCode ?: process.nationalCode)
                .putExtra("ExtraMobile", mobile ?: process.mobile)
        )
        // The home finishes so Back from the flow does not return to it.
        activity.finish()
    }
}

/** Goes on with the stored process from the step the server has for it. */
class ContinueProcessAction(private val activity: HomeActivity, private val process: Process) : (DialogFragment) -> Unit {
    /**
     * Only the id goes to KYCActivity; the process's step comes from the server.
     */
    override fun invoke(dialog: DialogFragment) {
        activity.startActivity(Intent(activity, KYCActivity::class.java).putExtra("ExtraProcessId", process.processId))
        activity.finish()
    }
}

/** Asks before the stored registration is removed; then the module closes. */
class DeactivateDialogConfig(private val activity: HomeActivity) : (ConfirmationDialogBuilder) -> Unit {
    /**
     * Clearing the profile logs out, so observeLoginState() turns false.
     */
    override fun invoke(builder: ConfirmationDialogBuilder) {
        builder.title = activity.getString(R.string.kyc_deactivate_confirm)
        builder.onPositiveAction = {
            activity.get<co.dalvevel.ekyc.persistence.KycDatabase>().profileDao.clear()
            activity.finish()
        }
    }
}
