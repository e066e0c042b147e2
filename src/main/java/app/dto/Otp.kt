package app.dto

/** The one-time code sent to turn two-factor authentication off. */
data class Otp(val code: String)
