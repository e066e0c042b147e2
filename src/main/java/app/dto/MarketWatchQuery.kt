package app.dto

import java.io.Serializable

/**
 * Market watch Query DTO.
 *
 * @property title                          Title of selected pages.
 * @property instrumentIdList               List of selected instruments.
 * @property includeAssetInstruments        Specifies whether asset instruments will be included or not.
 * @property WatchId                        Watch id.
 */
data class MarketWatchQuery(
	var title: String,
	var instrumentIdList: List<Int>,
	var includeAssetInstruments: Boolean,
	var WatchId: Int?,
) : Serializable
