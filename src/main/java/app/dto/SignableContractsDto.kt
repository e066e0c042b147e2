/*
 * Serializable description of one signable contract: id, type code and title, version and
 * descriptive text.
 */
package app.dto

import java.io.Serializable

data class SignableContractsDto(
    var contractId: Int,
    var contractTypeCode: Int,
    var contractVersion: Int,
    var contractTypeTitle: String,
    var description: String
) : Serializable
