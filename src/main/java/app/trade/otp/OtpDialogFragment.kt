/*
 * Shows a one-time-code dialog for fund registration, with a countdown that drives a progress
 * sector and a "valid until" label. The countdown handler publishes remaining seconds and a
 * running flag, and the fragment observes both; resend is enabled exactly when the timer is not
 * running. newInstance wires two callbacks into the fragment. Resend asks the repository for a new
 * code and restarts the timer on success, and submit registers the fund with the typed code and
 * closes the dialog unless the result is an error.
 */
package app.trade.otp

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.context.ViewIds
import app.data.fund.FundRegistrationRepository
import app.data.fund.FundResult
import app.data.repository.ErrorLogger
import app.dto.FundRegisterQuery
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.CountDownHandler
import com.cylaren.trader.controller.helper.extension.getFragmentColor
import com.cylaren.trader.controller.helper.extension.minutesPart
import com.cylaren.trader.controller.helper.extension.secondsPart
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.showToast
import com.cylaren.trader.controller.helper.extension.showToastMessage
import com.timqi.sectorprogressview.SectorProgressView

/**
 * Counts down from duration seconds and takes its send and submit actions as callbacks. The
 * duration is kept in the arguments, but the callbacks live only in fields, so a dialog rebuilt by
 * the framework after a configuration change comes back with both of them null and closes itself.
 */
class OtpDialogFragment() : DialogFragment() {

    constructor(duration: Long) : this() {
        arguments = bundleOf("duration" to duration)
    }

    /**
     * This is read from the arguments on every access, and requireArguments throws when no
     * arguments were set, so only instances built through the Long constructor, or restored from
     * one, can use it.
     */
    private val duration: Long get() = requireArguments().getLong("duration")

    /**
     * This one handler is started in startCountDown and restarted by the resend success path in
     * newInstance.
     */
    private val countDown = CountDownHandler(lifecycle)

    private var resendCallback: (() -> Unit)? = null
    private var otpCallback: ((code: String) -> Unit)? = null

    companion object {
        fun newInstance(
            fundTypeId: String,
            activity: AppCompatActivity,
        ): OtpDialogFragment {
            // This 120 must match the restart on the success path below, because onTimerTick
            // divides by duration. For example, a restart at 180 against a duration of 120 would
            // give a percent of 100 - 150 = -50.
            val fragment = OtpDialogFragment(120)

            fragment.setResendCallback {
                FundRegistrationRepository().sendOtp(fundTypeId)
                    .enableLoading()
                    .addHandler(ErrorLogger("addPaymentRequestPage"))
                    .runOn(activity.lifecycleScope, activity)
                    .onSuccess {
                        // On success, restarting the timer hands resend control back to the
                        // running flag. On error the timer is not restarted, so resend is
                        // re-enabled directly and the user can try again.
                        if (it is FundResult.Success) {
                            // start timer now
                            fragment.countDown.startTimer(120)
                        } else if (it is FundResult.Error) {
                            activity.showToastMessage(it.message)
                            fragment.setResendEnabled(true)
                        }
                    }
                    .onResult {
                        // Besides the message, this re-enables resend, which onResendClicked
                        // turned off before the request went out.
                        activity.showToast(R.string.cannot_resend_otp_code)
                        fragment.setResendEnabled(true)
                    }
            }

            fragment.setOtpCallback { code ->
                FundRegistrationRepository().register(
                    FundRegisterQuery(
                        fundTypeId,
                        code
                    )
                )
                    .enableLoading()
                    .runOn(activity.lifecycleScope, activity)
                    .onSuccess {
                        if (it is FundResult.Error) {
                            // After a rejected code, the field is cleared so the user types a
                            // fresh one; a dialog already dismissed has no field to clear.
                            fragment.view?.findViewById<EditText>(ViewIds.otpCodeEditText)?.text?.clear()
                            activity.showToastMessage(it.message)
                        } else {
                            // Any result other than Error counts as success here. The toast goes
                            // through the activity, since the dialog is already closing.
                            fragment.dismiss()
                            activity.showToast(R.string.request_successful)
                        }
                    }
            }

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Its page, rebuilt too, sends a new code and shows a dialog of its own.
        if (otpCallback == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_fund_trade_otp, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Resend starts disabled, covering the time before the running flag from startCountDown
        // first reaches onRunningChanged.
        setResendEnabled(false)
        startCountDown()
    }

    private fun setupViews() {
        // The transparent window background replaces the dialog's default frame, so only the
        // inflated layout is drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setCanceledOnTouchOutside(false)
        // With both calls, back presses and outside touches do nothing, so the user can close the
        // dialog only through the cancel button.
        dialog?.setCancelable(false)

        // Ticks redraw the sector and the label. The running flag toggles their visibility and the
        // resend state.
        countDown.remainingSeconds.observe(this, this::onTimerTick)
        countDown.running.observe(this, this::onRunningChanged)

        dialog?.findViewById<TextView>(ViewIds.resendCodeTextView)
            ?.setOnClickListener(this::onResendClicked)

        dialog?.findViewById<Button>(ViewIds.okButton)
            ?.setOnClickListener(this::onSubmitClicked)

        dialog?.findViewById<Button>(ViewIds.cancelButton)
            ?.setOnClickListener(this::onCancelClicked)
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    private fun onSubmitClicked(view: View) {
        val code = dialog?.findViewById<EditText>(ViewIds.otpCodeEditText)
            ?.text
            .toString()
        // Empty or whitespace-only input stops here with a prompt, so the callback never receives
        // a blank code. Any other input is passed on untrimmed.
        if (code.isBlank()) {
            activity?.run {
                showToastMessage(getString(R.string.please_enter_otp_code))
            }
            return
        }

        otpCallback?.invoke(code)
    }

    private fun onResendClicked(view: View) {
        // Resend is disabled before the request is sent, so repeated taps do not ask for several
        // codes. The newInstance callbacks re-enable it on failure, and on success the timer takes
        // over.
        setResendEnabled(false)
        resendCallback?.invoke()
    }

    private fun onRunningChanged(isRunning: Boolean) {
        dialog?.apply {
            findViewById<TextView>(ViewIds.timerTextView).setVisibilityState(isRunning)
            findViewById<SectorProgressView>(ViewIds.timerProgressView).setVisibilityState(isRunning)
            setResendEnabled(!isRunning)
        }
    }

    private fun onTimerTick(seconds: Long) {
        dialog?.apply {
            // Hidden views are shown on a tick, so a tick that arrives before the running flag
            // still displays the timer.
            if (findViewById<SectorProgressView>(ViewIds.timerProgressView).visibility !=
                View.VISIBLE
            ) {
                findViewById<SectorProgressView>(ViewIds.timerProgressView).show()
            }

            if (findViewById<TextView>(ViewIds.timerTextView).visibility !=
                View.VISIBLE
            ) {
                findViewById<TextView>(ViewIds.timerTextView).show()
            }

            // With duration 120 and 30 seconds left, the percent is 100 - 25 = 75, so the sector
            // fills as time runs out and reaches 100 at zero.
            findViewById<SectorProgressView>(ViewIds.timerProgressView)
                .setPercent(100f - (seconds.toFloat() / duration) * 100f)

            // the time helpers take milliseconds
            val timeString = "${minutesPart(seconds * 1000)}:${secondsPart(seconds * 1000)}"
            findViewById<TextView>(ViewIds.timerTextView)
                .run {
                    // If the fragment is detached, activity is null and the label text is set to
                    // null.
                    text = activity?.getString(
                        R.string.valid_until_time,
                        timeString
                    )
                }
        }
    }

    /**
     * When dialog is null, before creation or after dismissal, this does nothing, which matters
     * when the network callbacks call it late. Enabled uses naturalColor and disabled uses plain
     * gray.
     */
    private fun setResendEnabled(isResendEnable: Boolean) {
        dialog?.findViewById<TextView>(ViewIds.resendCodeTextView)
            ?.isEnabled = isResendEnable

        dialog?.findViewById<TextView>(ViewIds.resendCodeTextView)
            ?.setTextColor(
                if (isResendEnable) getFragmentColor(R.color.naturalColor)
                else Color.GRAY
            )
    }


    /**
     * If this is never set, a resend tap only disables the resend view.
     */
    fun setResendCallback(callback: () -> Unit) {
        resendCallback = callback
    }

    /**
     * This must be called before the fragment reaches onCreate, which dismisses any dialog that
     * has no submit callback.
     */
    fun setOtpCallback(callback: (code: String) -> Unit) {
        otpCallback = callback
    }

    private fun startCountDown() {
        // This starts from the duration argument, while a successful resend restarts with the
        // literal 120.
        countDown.startTimer(duration)
    }

}
