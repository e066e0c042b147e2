package app.dto

import java.io.Serializable

/** The bank's answer to an account inquiry: whether the broker must process it further, and why. */
data class BankAccountInquiryDto(val isNeedProcess: Boolean = false, val message: String = "") : Serializable
