/*
 * Serializable pair of a captcha's id and the user's typed answer.
 */
package app.order3

import java.io.Serializable

data class InputCaptcha(val captchaId: String, val userCaptcha: String) : Serializable
