/*
 * Serializable instrument entry with ISIN, name and a changeable score.
 */
package app.dto

import java.io.Serializable

data class Frequent(
    val isin: String = "",
    val name: String = "",
    var score: Long = 0
) : Serializable
