package app.dto

import java.io.Serializable

/**
 * Fund Account DTO.
 *
 * Fund Bank account DTO.
 */
data class FundBankAccountDto(
    var bankAccountId: Long = 0,
    var bankAccountNumber: String = "",
    var description: String = ""
) : Serializable
