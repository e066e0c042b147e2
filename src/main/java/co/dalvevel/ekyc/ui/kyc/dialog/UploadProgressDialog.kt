package co.dalvevel.ekyc.ui.kyc.dialog

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import co.dalvevel.ekyc.R

/** Shown, not cancelable, while the media are still being sent when the contract is accepted. */
class UploadProgressDialog : DialogFragment() {
    /**
     * Set before the dialog is shown, so Back and touches outside cannot close it while the media
     * are sent.
     */
    init { isCancelable = false }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        ProgressDialog(requireContext()).apply { setMessage(getString(R.string.sending_data)) }
}
