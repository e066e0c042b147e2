/*
 * Serializable request body pairing an instrument id with a WatchId value; neither field has a
 * default.
 */
package app.dto

import java.io.Serializable

data class AddInstrumentToMarketQuery(
    var instrumentId: Int,
    var WatchId: Int
) : Serializable
