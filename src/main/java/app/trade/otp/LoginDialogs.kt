/*
 * Drives a password-recovery flow built from two bottom-right dialogs. The first dialog takes a
 * national code and a captcha answer and asks the server to send a one-time code. After a
 * successful send, a second dialog takes that code, a new password typed twice and a fresh
 * captcha, and changes the password. Before each dialog opens, fetchCaptcha fills the shared
 * captchaBitmap and deviceId, which setupCaptchaView displays and each request sends. The second
 * dialog registers itself in the caller's Arguments and stamps SessionState.lastTime, the deadline
 * startOtpTimer counts down to.
 */
package app.trade.otp

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import activity.BaseActivity
import app.captcha.NewCaptchaRepository
import app.captcha.CaptchaResult
import app.context.ViewIds
import app.data.repository.ErrorLogger
import app.dto.AuthenticationQuery
import app.dto.ChangeForgottenPasswordQuery
import util.ViewUtils
import com.cylaren.trader.controller.user.fragments.BaseLoginFragment
import app.settings2.SessionState
import app.media.ActivityProvider
import app.media.DialogHelper
import app.ui.binding.CaptchaBinding
import app.ui.binding.ChangePasswordDialogBinding
import app.ui.binding.ForgotPasswordBinding
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.minutesPart
import com.cylaren.trader.controller.helper.extension.minutesToMillis
import com.cylaren.trader.controller.helper.extension.nowMillis
import com.cylaren.trader.controller.helper.extension.secondsPart
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.helper.extension.setGravity as setWindowGravity
import com.cylaren.trader.controller.helper.extension.show
import com.timqi.sectorprogressview.SectorProgressView
import java.util.Date
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import user.UserRepository
import user.SendResult
import user.VerifyResult

/**
 * A singleton, so captchaBitmap and deviceId are shared by every dialog it opens, and a captcha
 * fetched for one dialog replaces the one any other open dialog would submit.
 */
object LoginDialogs {
    /**
     * Resolved on each access, so every dialog below is built on the current activity.
     */
    val activity: BaseActivity get() = ActivityProvider.activity as BaseActivity
    /**
     * Mutable holder shared with the caller. otpDialog is filled when the code-entry dialog opens
     * and nulled when it is dismissed, and otpTimer keeps the running countdown so startOtpTimer
     * can cancel it before starting another.
     */
    data class Arguments(
        var otpTimer: Timer? ,
        var otpDialog: Dialog?
    )

    // زمان انقضا
    private val validityDuration = 2.minutesToMillis()
    /**
     * Image of the last fetched captcha; null while a fetch is in flight or after a failed one, in
     * which case setupCaptchaView shows no image.
     */
    private var captchaBitmap: Bitmap? = null
    /**
     * Identifier returned with the captcha image and sent as captchaId alongside the typed answer;
     * reset to empty at the start of every fetch.
     */
    private var deviceId = ""

    /**
     * Relies on fetchCaptcha having run first, since the captcha view is filled from the shared
     * bitmap and the request sends the shared deviceId.
     */
    private fun showForgotPasswordDialog(arguments: Arguments, nationalCode: String) {

        // Deadline that startOtpTimer reads on every tick, so it must be set before that countdown
        // starts.
        SessionState.lastTime = Date().nowMillis() + validityDuration

        val dialogBinding = ChangePasswordDialogBinding.inflate(LayoutInflater.from(activity))
        val dialog = DialogHelper.showViewDialog(activity, dialogBinding.root)
        dialog.setWindowGravity(Gravity.BOTTOM or Gravity.RIGHT)
        dialog.setCanceledOnTouchOutside(false)

        dialogBinding.forgetModeLayout.show()

        dialogBinding.descriptionTextView.text =
            dialogBinding.root.context.getString(R.string.enter_sent_recovery_code)
        dialogBinding.titleTextView.text =
            dialogBinding.root.context.getString(R.string.forgot_password)

        // Pairs each visibility switch with its own password field so both toggles get the same
        // wiring.
        mapOf(
            dialogBinding.newPasswordVisibility to dialogBinding.newPasswordEditText,
            dialogBinding.repeatNewPasswordVisibility to dialogBinding.repeatNewPasswordEditText
        ).forEach { (switch, view) ->
            DialogHelper.bindPasswordToggle(switch, view)
        }

        val colorGreen = ContextCompat.getColor(dialogBinding.newPasswordEditText.context, R.color.positiveColor)
        val colorRed = ContextCompat.getColor(dialogBinding.newPasswordEditText.context, R.color.negativeColor)
        val colorGray = ContextCompat.getColor(dialogBinding.newPasswordEditText.context, R.color.pageText)

        // Matches any single character from the listed punctuation set; containsMatchIn below
        // needs just one such character anywhere in the password.
        val specialCharChecker = Regex("[!@#\$%^&*()_+\\-=\\[\\]{};':\",./<>?\\\\|~`]")

        dialogBinding.newPasswordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int, after: Int
            ) {
            }

            // Recolors the three rule labels on every edit: "abc" turns all three red, while
            // "Abcdefg1!" turns all three green (nine characters, upper, lower and digit present,
            // and "!" in the special set).
            override fun onTextChanged(
                s: CharSequence?, start: Int, before: Int, count: Int
            ) {
                val password = s.toString()
                val strength = BaseLoginFragment.passwordStrength(password)

                dialogBinding.powerBarView.setPowerValue(strength)

                // An empty field resets the labels to neutral gray instead of showing every rule
                // as failed; the strength bar has already been updated above.
                if (password.isEmpty()) {
                    dialogBinding.tvCondLength.setTextColor(colorGray)
                    dialogBinding.tvCondLetterNumber.setTextColor(colorGray)
                    dialogBinding.tvCondSpecialChar.setTextColor(colorGray)
                    return
                }

                dialogBinding.tvCondLength.setTextColor(
                    if (password.length >= 8) colorGreen else colorRed
                )

                // The letter-number rule needs all three classes at once, so "abcdefg1" fails for
                // lacking an uppercase letter.
                val hasUpper = password.any { it.isUpperCase() }
                val hasLower = password.any { it.isLowerCase() }
                val hasDigit = password.any { it.isDigit() }
                dialogBinding.tvCondLetterNumber.setTextColor(
                    if (hasUpper && hasLower && hasDigit) colorGreen else colorRed
                )

                val hasSpecial = specialCharChecker.containsMatchIn(password)
                dialogBinding.tvCondSpecialChar.setTextColor(
                    if (hasSpecial) colorGreen else colorRed
                )
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Starts with the confirm button disabled until a captcha answer is typed.
        setupCaptchaView(
            captchaBinding = dialogBinding.captchaView,
            confirmButton = dialogBinding.confirmationLayout.confirmButton
        )

        dialogBinding.confirmationLayout.cancelButton.setOnClickListener { dialog.dismiss() }


        // Checks run in order: blank recovery code, mismatched passwords, both fields blank, then
        // strength. Only input that passes all four is sent.
        dialogBinding.confirmationLayout.confirmButton.setOnClickListener {
            val accessCode = dialogBinding.accessCodeEditText.text.toString()
            if (accessCode.isBlank()) {
                activity.showMessage(activity.getString(R.string.please_enter_recovery_code))
                return@setOnClickListener
            }

            val newPassword = dialogBinding.newPasswordEditText.text.toString()
            val repeatPassword = dialogBinding.repeatNewPasswordEditText.text.toString()

            // Two empty fields are equal, so they pass this check and are caught by the blank test
            // below, which shows the fill-required message.
            if (newPassword != repeatPassword) {
                activity.showMessage(activity.getString(R.string.change_password_error))
                return@setOnClickListener
            }

            if (newPassword.isNotBlank() && repeatPassword.isNotBlank()) {

                val passwordStrength =
                    BaseLoginFragment.passwordStrength(newPassword)

                // The score comes from BaseLoginFragment.passwordStrength, the same one driving
                // the power bar; a score under 3 is rejected before any request.
                if (passwordStrength < 3) {
                    activity.showMessage(
                        activity.getString(R.string.password_is_not_secure)
                    )
                    return@setOnClickListener
                }

                UserRepository()
                    .changePasswordWithOtp(
                        ChangeForgottenPasswordQuery(
                            nationalCode = nationalCode,
                            authenticationCode = accessCode,
                            newPass = newPassword,
                            captcha = dialogBinding.captchaView.captchaEditText.text.toString(),
                            captchaId = deviceId
                        )
                    )
                    .runOn(CoroutineScope(Dispatchers.Main), activity)
                    ?.addHandler(ErrorLogger("passwordLoginFragment"))
                    ?.onSuccess { result ->
                        activity.showMessage(result.message)
                        // The server message has already been shown either way. Any other result
                        // keeps the dialog open, and the next attempt is sent with a newly fetched
                        // captcha and an emptied answer field.
                        if (result is VerifyResult.Success) {
                            dialog.dismiss()
                        } else {
                            // setupCaptchaView is called again so the image view picks up the new
                            // bitmap; this also disables confirm until a new answer is typed.
                            fetchCaptcha {
                                dialogBinding.captchaView.captchaEditText.setText("")
                                setupCaptchaView(
                                    dialogBinding.captchaView,
                                    dialogBinding.confirmationLayout.confirmButton
                                )

                            }
                        }
                    }

            } else {
                activity.showMessage(activity.getString(R.string.please_fill_required))
            }
        }

        // The dismiss listener clears this reference, so startOtpTimer returns early once the
        // dialog is closed.
        arguments.otpDialog = dialog
        dialog.setOnDismissListener { arguments.otpDialog = null }

        // A var because a resend moves the deadline. startResendTimer receives the value itself,
        // so each timer counts to the deadline it was started with.
        var expiredAt = Date().nowMillis() + validityDuration
        val resendTextView = dialogBinding.resendAccessCode
        startResendTimer(resendTextView, expiredAt)

        // A resend goes back through the national-code dialog, prefilled with this code, so the
        // new send carries its own captcha; the callback below runs only after that send succeeds.
        dialogBinding.resendAccessCode.setOnClickListener {
            fetchCaptcha {
                // Because the national code is non-null, a successful send invokes this callback
                // instead of opening another code-entry dialog. This dialog stays open and
                // restarts its resend countdown and captcha.
                showPasswordLoginDialog(arguments, nationalCode) {
                    resendTextView.isEnabled = false
                    resendTextView.setTextColor(Color.GRAY)
                    expiredAt = Date().nowMillis() + validityDuration
                    startResendTimer(resendTextView, expiredAt)
                    fetchCaptcha {
                        dialogBinding.captchaView.captchaEditText.setText("")
                        setupCaptchaView(
                            dialogBinding.captchaView,
                            dialogBinding.confirmationLayout.confirmButton
                        )
                    }
                }

            }
        }
    }

    /**
     * Clears the shared captcha state, requests a new captcha and calls onFinish only when the
     * image decodes. On a failure result or an undecodable image it shows a message, onFinish is
     * never called, and the caller's next step does not happen.
     */
    private fun fetchCaptcha(onFinish: () -> Unit) {
        captchaBitmap = null
        deviceId = ""

        NewCaptchaRepository()
            .getCaptcha()
            .runOn(CoroutineScope(Dispatchers.Main), activity)
            ?.addHandler(ErrorLogger("passwordLoginFragment"))
            ?.onSuccess {
                // Only Success carries image data; any other result is cast to Failure and its
                // server message is shown.
                if (it is CaptchaResult.Success) {
                    val bitmap = BaseLoginFragment.decodeCaptcha(it.data.image)
                    if (bitmap != null) {
                        captchaBitmap = bitmap
                        deviceId = it.data.deviceId
                        onFinish()
                    } else {
                        activity.showMessageRes(R.string.please_try_again)
                    }
                } else {
                    activity.showMessage((it as CaptchaResult.Failure).message)
                }
            }
            ?.onResult {
                activity.showMessageRes(R.string.please_try_again)
            }
    }

    /**
     * Counts down to SessionState.lastTime inside arguments.otpDialog, ticking once a second and
     * starting immediately. It does nothing when there is no activity or no registered dialog. The
     * dialog must contain the timer progress, timer text and resend views, because each lookup is
     * forced non-null.
     */
    fun startOtpTimer(arguments: Arguments, durationMillis: Long = validityDuration,onFinish:()->Unit = {}) {
        val activity = ActivityProvider.activity ?: return
        val dialog = arguments.otpDialog ?: return

        // Cancels a timer left from an earlier call so two countdowns never write to the same
        // views.
        arguments.otpTimer?.cancel()
        // Ticks run on the timer's own thread, so every view change is posted to the UI thread.
        val timer = fixedRateTimer(null, false, 0, 1.secondsToMillis()) {
            activity?.runOnUiThread {
                val remaining =
                    (SessionState.lastTime - Date().nowMillis()).coerceAtLeast(0)
                if (dialog.findViewById<SectorProgressView>(ViewIds.timerProgressView)!!.isVisible.not()) dialog.findViewById<SectorProgressView>(ViewIds.timerProgressView)!!.show()
                if (dialog.findViewById<TextView>(ViewIds.timerTextView)!!.isVisible.not()) dialog.findViewById<TextView>(ViewIds.timerTextView)!!.show()
                // The sector shows the elapsed share of durationMillis: with half the time left,
                // progress is 50 and percent is 50; with nothing left, percent is 100.
                val progress = (remaining.toFloat() / durationMillis) * 100f
                dialog.findViewById<SectorProgressView>(ViewIds.timerProgressView)!!.percent = 100f - progress

                val timeString = "${minutesPart(remaining)}:${secondsPart(remaining)}"

                dialog.findViewById<TextView>(ViewIds.timerTextView)!!.text = "${activity.getString(R.string.valid_until_time,timeString)}"

                // Because remaining is clamped at zero, this branch fires on the first tick at or
                // after the deadline. It re-enables resend, hides the countdown, cancels the
                // stored timer and then calls onFinish.
                if (remaining == 0L) {
                    dialog.findViewById<AppCompatTextView>(ViewIds.resendAccessCode)!!.setTextColor(activity.getColorCompat(R.color.naturalColor))
                    dialog.findViewById<AppCompatTextView>(ViewIds.resendAccessCode)!!.isEnabled = true
                    dialog.findViewById<TextView>(ViewIds.timerTextView)!!.hide()
                    dialog.findViewById<SectorProgressView>(ViewIds.timerProgressView)!!.hide()
                    arguments.otpTimer?.cancel()
                    onFinish()
                }
            }
        }

        arguments.otpTimer = timer
    }

    /**
     * Ties a captcha block to a confirm button: the button starts disabled, the image shows the
     * current captchaBitmap, and the refresh icon loads a new captcha into the same views.
     */
    private fun setupCaptchaView(captchaBinding: CaptchaBinding, confirmButton: Button) {
        confirmButton.isEnabled = false

        captchaBinding.captchaImageView.setImageBitmap(captchaBitmap)

        // Re-reads the field rather than using the passed text; any non-empty answer, even a
        // single space, enables confirm.
        ViewUtils.onTextChanged(captchaBinding.captchaEditText) { _: String ->
            confirmButton.isEnabled = captchaBinding.captchaEditText.text.toString().isNotEmpty()
        }

        // The typed answer is cleared because it belonged to the replaced image.
        captchaBinding.captchaRefreshView.setOnClickListener {
            fetchCaptcha {
                captchaBinding.captchaEditText.setText("")
                captchaBinding.captchaImageView.setImageBitmap(captchaBitmap)
            }
        }
    }

    /**
     * Serves both as the first recovery step and as the resend path, depending on nationalCode.
     * When it is null, a successful send opens the code-entry dialog for the typed code. When it
     * is given, the field is prefilled and onFinish runs instead.
     */
    private fun showPasswordLoginDialog(
        arguments: Arguments,
        nationalCode: String? = null,
        onFinish: (() -> Unit)? = null
    ) {
        val forgotPasswordBinding = ForgotPasswordBinding.inflate(LayoutInflater.from(activity))
        val dialog = DialogHelper.showViewDialog(activity, forgotPasswordBinding.root)
        dialog.setWindowGravity(Gravity.BOTTOM or Gravity.RIGHT)
        dialog.setCanceledOnTouchOutside(false)

        if (nationalCode != null) {
            forgotPasswordBinding.nationalCodeEditText.setText(nationalCode)
        }

        setupCaptchaView(
            captchaBinding = forgotPasswordBinding.captchaBinding,
            confirmButton = forgotPasswordBinding.confirmationBinding.confirmButton
        )

        // A code that is blank or not exactly ten characters long, such as a nine-character one,
        // is rejected before any request.
        forgotPasswordBinding.confirmationBinding.confirmButton.setOnClickListener {
            val enteredNationalCode = forgotPasswordBinding.nationalCodeEditText.text.toString()

            // اعتبارسنجی کد ملی
            if (enteredNationalCode.isBlank() || enteredNationalCode.length != 10) {
                activity.showMessage(activity.getString(R.string.please_enter_national_code))
                return@setOnClickListener
            }

            val authQuery = AuthenticationQuery(
                nationalCode = enteredNationalCode,
                captcha = forgotPasswordBinding.captchaBinding.captchaEditText.text.toString(),
                captchaId = deviceId
            )

            UserRepository()
                .sendOtpForgetPassword(authQuery)
                .runOn(CoroutineScope(Dispatchers.Main), activity)
                ?.addHandler(ErrorLogger("passwordLoginFragment"))
                ?.onSuccess {
                    activity.showMessage(it.message)

                    // On Sent this dialog is dismissed right away. The follow-up either opens the
                    // code-entry dialog once its captcha loads or runs the caller's onFinish
                    // immediately.
                    if (it is SendResult.Sent) {
                        if (nationalCode == null) {
                            fetchCaptcha {
                                showForgotPasswordDialog(arguments, enteredNationalCode)
                            }
                        } else {
                            onFinish?.invoke()
                        }
                        dialog.dismiss()

                    } else {
                        // اگر ارسال ناموفق بود، کپچای جدید نمایش دهید
                        fetchCaptcha {
                            forgotPasswordBinding.captchaBinding.captchaEditText.setText("")
                            setupCaptchaView(
                                forgotPasswordBinding.captchaBinding,
                                forgotPasswordBinding.confirmationBinding.confirmButton
                            )
                        }
                    }
                }
                ?.onResult {
                    dialog.dismiss()
                }
        }

        forgotPasswordBinding.confirmationBinding.cancelButton.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * تابع عمومی برای باز کردن دیالوگ فراموشی رمز عبور
     * این تابع کپچا را fetch می‌کند و سپس دیالوگ را نمایش می‌دهد
     */
    fun showPasswordLogin(arguments: Arguments,nationalCode: String? = null) {
        // The dialog opens only if the captcha fetch succeeds; a failed fetch shows a message and
        // no dialog.
        fetchCaptcha {
            showPasswordLoginDialog(arguments,nationalCode)
        }
    }

    /**
     * Rewrites the resend link once a second with the time left until lastTime. At zero it enables
     * the link in the natural color, drops the time suffix and stops.
     */
    private fun startResendTimer(
        view: TextView,
        lastTime: Long
    ) {
            fixedRateTimer(null, false, 0,
            1.secondsToMillis()
        ) {
                activity.runOnUiThread {
                    // lastTime is fixed for this call; a later resend starts a new timer rather
                    // than changing this one.
                    val remaining = (lastTime - Date().nowMillis()).coerceAtLeast(0)

                    val timeString = "(${minutesPart(remaining)}:${secondsPart(remaining)})"
                    view.text = if (remaining != 0L) {
                        activity.getString(R.string.resend_access_code)+" $timeString"
                    }else {
                        view.setTextColor(activity.getColorCompat(R.color.naturalColor))
                        view.isEnabled = true
                        // Inside the fixedRateTimer action this resolves to the TimerTask's
                        // cancel, so ticking stops after this final update.
                        cancel()
                        activity.getString(R.string.resend_access_code)
                    }
                }
            }
    }
}
