/*
 * Serializable query that holds one required Long quantity, with no default.
 */
package app.dto

import java.io.Serializable

data class RevokeFundQuery(
    val quantity : Long
) : Serializable
