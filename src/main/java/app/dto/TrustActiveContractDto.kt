/*
 * Serializable holder of one flag that tells whether an active contract exists.
 */
package app.dto

import java.io.Serializable

data class TrustActiveContractDto(
    var hasActiveContract: Boolean = false
) : Serializable
