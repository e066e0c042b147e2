/*
 * Builds the OTP entry dialog and, through newInstance, ties its resend and verify actions to
 * requests scoped to the host activity. onCreateView inflates the layout, then onViewCreated
 * registers the countdown observers and button listeners, disables resend and starts the
 * countdown, in that order. countDownHandler is the state the dialog shares with its callbacks:
 * the observers redraw the timer from it, its running flag decides whether resend is enabled, and
 * a successful resend restarts it. setResendEnabled is public so the request results can re-enable
 * resend after a failure.
 */
package com.cylaren.trader.controller.user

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
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.CountDownHandler
import com.cylaren.trader.controller.helper.extension.formatMinutes
import com.cylaren.trader.controller.helper.extension.formatSeconds
import com.cylaren.trader.controller.helper.extension.colorOf
import com.cylaren.trader.controller.helper.extension.setVisible
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.showToast
import com.cylaren.trader.controller.helper.extension.showToastRes
import com.timqi.sectorprogressview.SectorProgressView
import a0.ViewIds
import a3.ApiResult
import a3.RequestBuilder
import f2.OtpVerifyRequest
import l2.AnalyticsEvent

/**
 * Dialog that counts down an OTP's validity window and hands the entered code or a resend request
 * to callbacks set by the caller. The window is kept in the arguments, so the framework can rebuild
 * the dialog; the callbacks are not, and a rebuilt dialog comes back without them.
 */
class OTPDialogFragment() : DialogFragment() {

  /**
   * The framework rebuilds fragments through the no-argument constructor, so the window is stored
   * in arguments rather than in a field.
   */
  constructor(validitySeconds: Long) : this() {
    arguments = bundleOf("validitySeconds" to validitySeconds)
  }

  /**
   * Read again on each use; requireArguments throws if the no-argument constructor was used and no
   * arguments were ever set.
   */
  private val validitySeconds: Long get() = requireArguments().getLong("validitySeconds")

  /**
   * Left null, a resend tap only disables the resend link, and nothing re-enables it until the
   * countdown stops running.
   */
  var resendCallback: (() -> Unit)? = null
  /**
   * Receives the entered code only when it is not blank.
   */
  var otpCallback: ((String) -> Unit)? = null

  /**
   * Built with the fragment's own lifecycle when the instance is created, so newInstance can
   * restart it from a callback.
   */
  private val countDownHandler = CountDownHandler(lifecycle)

  /**
   * Observers are registered before the countdown starts so its first values are not missed, and
   * resend starts disabled.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupDialogListeners()
    setResendEnabled(false)
    startCountDown()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.dialog_fund_trade_otp, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  private fun setupDialogListeners() {
    // A transparent window background lets the layout's own shape show; with both cancel paths
    // off, only the Cancel button closes the dialog.
    dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog?.setCanceledOnTouchOutside(false)
    dialog?.setCancelable(false)

    // Each value is treated as the remaining seconds; the timer views are revealed on the first
    // one.
    countDownHandler.c()
      .observe(this) { time ->
        dialog?.apply {
          val progressView = findViewById<SectorProgressView>(ViewIds.timerProgressView)

          if (!progressView.isVisible) progressView.show()

          val timerTextView = findViewById<TextView>(ViewIds.timerTextView)

          if (!timerTextView.isVisible) timerTextView.show()

          // The sector fills as time runs out: with a 120-second window and 30 seconds left, 30 /
          // 120 × 100 = 25, so 75 percent is drawn.
          findViewById<SectorProgressView>(ViewIds.timerProgressView).setPercent(
            100 - (time.toFloat() / validitySeconds.toFloat() * 100)
          )
          // The seconds are multiplied by 1000 before formatting, so 90 becomes 90000.
          val minutes = (time * 1000).formatMinutes()
          val seconds = (time * 1000).formatSeconds()
          val validUntilTime = "$minutes:$seconds"
          timerTextView.text = activity?.getString(R.string.valid_until_time, validUntilTime)
        }
      }

    // While running, the timer views are shown and resend is off; once stopped, the timer is
    // hidden and resend becomes available.
    countDownHandler.d()
      .observe(this) { isRunning ->
        dialog?.apply {
          findViewById<TextView>(ViewIds.timerTextView).setVisible(isRunning)
          findViewById<SectorProgressView>(ViewIds.timerProgressView).setVisible(isRunning)
          setResendEnabled(!isRunning)
        }
      }

    dialog?.findViewById<TextView>(ViewIds.resendCodeTextView)
      ?.setOnClickListener {
        onResendClick(it)
      }

    dialog?.findViewById<Button>(ViewIds.okButton)
      ?.setOnClickListener {
        onOkClick(it)
      }

    dialog?.findViewById<Button>(ViewIds.cancelButton)
      ?.setOnClickListener {
        onCancelClick(it)
      }
  }

  private fun onResendClick(view: View) {
    // Disabled before the callback runs, so repeated taps cannot start overlapping requests while
    // one is pending.
    setResendEnabled(false)
    resendCallback?.invoke()
  }

  fun setResendEnabled(isEnabled: Boolean) {
    // Does nothing while the dialog is null.
    dialog?.findViewById<TextView>(ViewIds.resendCodeTextView)
      ?.isEnabled = isEnabled

    dialog?.findViewById<TextView>(ViewIds.resendCodeTextView)
      ?.setTextColor(if (isEnabled) colorOf(R.color.naturalColor) else Color.GRAY)
  }

  private fun onOkClick(view: View) {
    val code = dialog?.findViewById<EditText>(ViewIds.otpCodeEditText)?.text.toString()
    // A blank entry, including whitespace only, shows a toast instead; any other entry is passed
    // on as typed, without trimming.
    if (code.isBlank())
      activity?.let {
        showToast(
          it,
          it.getString(R.string.please_enter_otp_code)
        )
      }
    else otpCallback?.invoke(code)
  }

  private fun onCancelClick(view: View) {
    dismiss()
  }

  private fun startCountDown() {
    countDownHandler.e(validitySeconds)
  }

  companion object {

    /**
     * Every instance gets a fixed 120-second window and callbacks that capture the activity, which
     * shows the toasts and scopes the requests.
     */
    fun newInstance(
      fundTypeId: String,
      activity: AppCompatActivity
    ): OTPDialogFragment {
      val otpDialogFragment = OTPDialogFragment(120L)
      otpDialogFragment.resendCallback = {
        RequestBuilder()
          .c(fundTypeId)
          .r()
          .s()
          .l(
            AnalyticsEvent("addPaymentRequestPage")
          )
          .q(
            activity.lifecycleScope,
            activity
          )
          .p {
            // On an error result, the message is shown and resend is enabled again so the user can
            // retry.
            when (it) {
              is ApiResult.Error -> {
                showToast(activity, it.message)
                otpDialogFragment.setResendEnabled(true)
              }
              is ApiResult.Success -> {
                // A successful resend restarts the 120-second countdown, and its running flag
                // disables resend again.
                otpDialogFragment.countDownHandler.e(120L)
              }
            }
          }
          .n {
            // The block passed to n shows a generic resend failure and re-enables resend, the same
            // recovery as an error result.
            showToastRes(activity, R.string.cannot_resend_otp_code)
            otpDialogFragment.setResendEnabled(true)
          }
      }
      otpDialogFragment.otpCallback = { code ->
        RequestBuilder()
          .b(
            OtpVerifyRequest(
              fundTypeId,
              code
            )
          )
          .s()
          .q(
            activity.lifecycleScope,
            activity
          )
          .p {
            when (it) {
              is ApiResult.Error -> {
                // A rejected code is cleared so the user can type a new one; the dialog stays
                // open. A dialog already dismissed has no field to clear.
                otpDialogFragment.view
                  ?.findViewById<EditText>(ViewIds.otpCodeEditText)
                  ?.text?.clear()
                showToast(activity, it.message)
              }
              else -> {
                // Any result other than an error closes the dialog and reports success.
                otpDialogFragment.dismiss()
                showToastRes(activity, R.string.request_successful)
              }
            }
          }
      }
      return otpDialogFragment
    }
  }
}
