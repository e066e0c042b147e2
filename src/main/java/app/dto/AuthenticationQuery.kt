/*
 * Serializable request pairing a national code with a captcha answer and its id.
 */
package app.dto

import java.io.Serializable

data class AuthenticationQuery(
    private val nationalCode: String,
    private val captcha: String,
    private val captchaId : String
) : Serializable
