package util

import android.app.Activity
import app.media.DialogHelper
import com.cylaren.asatrader.R

/** Warnings about how the login data is kept on this device. */
object SecurityDialogs {

    /** Tells that the device has no fingerprint, so the saved login is opened by a four-digit PIN; [onAccept] goes on to set it. */
    @JvmStatic
    fun showFingerprintUnavailable(activity: Activity, cancelable: Boolean, onAccept: () -> Unit) {
        // onAccept runs from the yes choice only. cancelable decides whether the dialog can be
        // dismissed without choosing.
        DialogHelper.showConfirmDialogRes(activity, description = R.string.fingerprint_unavailable_description,
            onYes = Runnable { onAccept() }).setCancelable(cancelable)
    }
}
