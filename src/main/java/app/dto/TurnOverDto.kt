/*
 * Pairs portfolio items with a summary, defaulting to an empty list and a default-constructed
 * summary view.
 */
package app.dto

import java.io.Serializable

data class TurnOverDto
@JvmOverloads
constructor(
	var result: List<SecurityPortfolioItem> = emptyList(),
	var summary: AssetSummaryView = AssetSummaryView()
) : Serializable
