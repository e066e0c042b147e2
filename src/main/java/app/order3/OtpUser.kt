/*
 * Serializable OTP account record holding an id, customer title and secret key.
 */
package app.order3

import java.io.Serializable

data class OtpUser(
        var id: Int = 0,
        var customerTitle: String = "",
        var secretKey: String = "")
    : Serializable
