/*
 * Holds a bank account type's numeric code and title, both defaulted.
 */
package app.dto

import java.io.Serializable

data class AccountTypeDto(
    val bankAccountTypeCode: Int=0,
    val title: String=""
): Serializable
