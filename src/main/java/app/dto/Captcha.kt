package app.dto

import java.io.Serializable

/** A captcha the server issued: its id, the picture (base64 PNG) and the device id that goes with it. */
data class Captcha(
    val captchaId: String = "",
    val image: String = "",
    val deviceId: String = "",
) : Serializable
