package app.captcha

import app.dto.Captcha

/** A captcha fetched for the sign-in form, or the server's message when none came. */
sealed class CaptchaResult {
    /**
     * Success always holds a captcha.
     */
    data class Success(val data: Captcha) : CaptchaResult()
    /**
     * Failure carries only the message and no captcha.
     */
    data class Failure(val message: String) : CaptchaResult()
}
