/*
 * Carries a mutable list of RequestType entries and a success flag.
 */
package app.dto

import java.io.Serializable

data class ReceiptRequestDto(
    var receiptRequestTypes: ArrayList<RequestType>,
    var isSuccess: Boolean
):Serializable
