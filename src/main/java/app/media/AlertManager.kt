/*
 * Shows colored banner alerts one at a time from a FIFO queue, and shows custom-layout toasts with
 * at most one toast kept in play. enqueue adds an alert and calls showNext, which displays the
 * head only while no alert is showing. A delayed callback after that alert's length clears the
 * flag and pulls the next one. Toasts bypass the queue: each new toast cancels the previous one
 * first.
 */
package app.media

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference
import com.tapadoo.alerter.Alert
import com.tapadoo.alerter.Alerter
import util.ViewUtils

object AlertManager {
    data class AlertData(val message: String, val color: Int, val length: Long, val onClick: () -> Unit)
    private val alertQueue = ArrayList<AlertData>()
    /**
     * True from the moment an alert is shown until its timer fires; only onAlertDismissed resets
     * it, not the Alerter itself.
     */
    private var showing = false
    @SuppressLint("StaticFieldLeak") private var currentDialog: Alert? = null
    /**
     * Weak so a finished toast can be collected; cancelToast does nothing once the reference is
     * cleared.
     */
    private var lastToast: WeakReference<Toast?> = WeakReference(null)

    /**
     * Runs from the timer posted in showNext; passing null makes the next alert use
     * ActivityProvider.activity, which must be non-null by then.
     */
    private fun onAlertDismissed() { showing = false; showNext(null) }

    fun enqueue(activity: Activity?, message: String, color: Int, length: Long, onClick: () -> Unit) {
        alertQueue.add(AlertData(message, color, length, onClick)); showNext(activity)
    }

    @SuppressLint("RtlHardcoded")
    fun showNext(activity: Activity?) {
        if (alertQueue.isNotEmpty() && !showing) {
            showing = true
            val alertData = alertQueue[0]
            currentDialog =
                Alerter
                    .create(activity ?: ActivityProvider.activity!!)
                    .setDuration(alertData.length)
                    .setText(alertData.message)
                    .setContentGravity(Gravity.RIGHT)
                    .setBackgroundColorInt(alertData.color)
                    .setOnClickListener {
                        onAlertClick(alertData, it)
                    }.show()
            // The timer, not the banner's own dismissal, advances the queue: two 3000 ms alerts
            // enqueued together appear at 0 ms and 3000 ms.
            Handler().postDelayed({ onAlertDismissed() }, alertQueue[0].length)
            alertQueue.removeAt(0)
        }
    }

    private fun onAlertClick(alertData: AlertData, view: View?) {
        alertData.onClick()
    }

    fun showError(
        message: String,
        length: Long = 3000L,
        onClick: () -> Unit = {}
    ) = enqueue(null, message, ActivityProvider.getColor2(R.color.red), length, onClick)

    fun showInfo(
        message: String,
        length: Long,
        onClick: () -> Unit
    ) = enqueue(null, message, ActivityProvider.getColor2(R.color.blue), length, onClick)

    fun showSuccess(
        message: String,
        length: Long,
        onClick: () -> Unit
    ) = enqueue(null, message, ActivityProvider.getColor2(R.color.green), length, onClick)

    private val currentContext: Context?
        get() = ActivityProvider.context

    fun cancelToast() {
        lastToast.get()?.cancel()
    }

    fun makeToast(context: Context, message: String, length: Int) {
        cancelToast()
        val html = message
        val view = ViewUtils.inflate(context, R.layout.layout_toast) as TextView
        view.text = html
        val toast = Toast(context.applicationContext).apply { this.view = view; duration = length }
        this.lastToast = WeakReference(toast)
        toast.show()
    }

    /**
     * Drops only pending alerts; one already on screen stays until its timer ends.
     */
    fun clearAlerts() {
        alertQueue.clear()
    }

    fun showToast(context: Context, message: String) {
        this.makeToast(context, message, Toast.LENGTH_LONG)
    }

    fun showRes(res: Int) {
        currentContext?.let { showResToast(it, res) }
    }

    fun showResToast(context: Context, res: Int) {
        showToast(context, context.getString(res))
    }
}
