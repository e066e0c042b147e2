/*
 * Serializable category record whose four string fields all default to empty strings.
 */
package app.dto

import java.io.Serializable

data class CategoryDto(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val message: String = ""
) : Serializable
