/*
 * Serializable captcha result: response code, captcha id and captcha, each defaulting to zero or
 * empty.
 */
package app.dto

import java.io.Serializable

data class AccountCaptchaDto(val serviceResponse: Int = 0, val captchaId: String = "", val captcha: String = "") : Serializable {
}
