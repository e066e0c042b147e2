/*
 * Holds a signing decision for a request id, with rejectReason defaulting to null.
 */
package co.dalvevel.ekyc.network.model

data class SignContractRequest(
    val requestId: String,
    val confirm: Boolean,
    val rejectReason: String? = null
)
