/*
 * Serializable receipt request made of string fields, where only the source account number and
 * receipt date may be null.
 */
package app.dto

import java.io.Serializable

data class ReceiptQuery(
    val typeId: String,
    val description: String,
    val amount: String,
    val bankAccountId: String,
    val declerationNumber: String,
    val sourceAccountNumber: String?,
    val receiptDate: String?
) : Serializable
