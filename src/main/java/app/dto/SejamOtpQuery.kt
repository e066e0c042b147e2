/*
 * Holds a token and OTP together, both mutable, for one serializable request.
 */
package app.dto

data class SejamOtpQuery(
    var token: String,
    var otp: String
) : java.io.Serializable
