/*
 * Serializable document payload that holds string content plus a file name and content type.
 */
package app.dto

import java.io.Serializable

data class TrustContractDto(
    var content: String = "",
    var fileName: String = "",
    var contentType: String = ""
) : Serializable
