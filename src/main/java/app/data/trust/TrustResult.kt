/*
 * Sealed outcomes: Active holds a CustomerTrustAssetDto, Error holds a message, and Inactive holds
 * nothing.
 */
package app.data.trust

import app.dto.CustomerTrustAssetDto

sealed class TrustResult {
    data class Active(val customerTrustAssetDto: CustomerTrustAssetDto) : TrustResult()
    data class Error(val message: String) : TrustResult()
    object Inactive : TrustResult()
}
