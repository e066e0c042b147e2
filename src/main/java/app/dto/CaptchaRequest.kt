package app.dto

import java.io.Serializable

/** A mobile number to identify, with the captcha answered for it. */
data class CaptchaRequest(
    val phone: String,
    val id: String,
    val captcha: String
) : Serializable
