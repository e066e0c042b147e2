/*
 * Pairs free note text with an ISIN as an immutable serializable value.
 */
package app.dto

import java.io.Serializable

data class InstrumentNoteQuery(
    val note: String,
    val isin: String
) : Serializable
