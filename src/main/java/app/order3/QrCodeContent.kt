/*
 * Serializable QR content holding a key, a title and a request code, with expireDateTime kept
 * private.
 */
package app.order3

import java.io.Serializable

data class QrCodeContent(
    val secretKey: String = "",
    val customerTitle: String = "",
    val requestCode: String = "",
    private val expireDateTime: String = ""
) : Serializable
