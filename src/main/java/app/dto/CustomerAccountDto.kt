package app.dto

import java.io.Serializable

/**
 * A bank account of the customer, as the account pickers list it.
 */
data class CustomerAccountDto(val accountTitle: String = "", val accountNumber: String = "") : Serializable
