/*
 * Groups asset items, per-sector assets and a summary into one mutable, serializable record.
 */
package app.dto

import java.io.Serializable

data class AssetDto(
	var assetBySector: ArrayList<SectorAsset>,
	var result: ArrayList<AssetItem>,
	var summary: AssetSummary
) : Serializable
