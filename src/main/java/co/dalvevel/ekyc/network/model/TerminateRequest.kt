/*
 * Holds a request id, with processStatus defaulting to "TERMINATED" and reason to null.
 */
package co.dalvevel.ekyc.network.model

data class TerminateRequest(
    val request: String,
    val processStatus: String? = "TERMINATED",
    val reason: String? = null
)
