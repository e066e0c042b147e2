/*
 * Serializable request type with a numeric id, a title and an English title.
 */
package app.dto

import java.io.Serializable

data class RequestType(
    var id: Int = 0,
    var title: String = "",
    var englishTitle: String = ""
) : Serializable
