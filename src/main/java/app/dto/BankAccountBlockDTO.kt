/*
 * Serializable record of one account block: an id, a long amount and an entry-date string, all
 * defaulted.
 */
package app.dto

import java.io.Serializable

data class BankAccountBlockDTO(
    val id: Long = 0,
    val amount: Long = 0,
    val entryDate: String = ""
) : Serializable
