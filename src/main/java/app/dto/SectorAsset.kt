/*
 * Sector title with two calculated costs, defaulting to empty and zero, as a SortableItem
 * subclass.
 */
package app.dto

import app.order3.SortableItem

data class SectorAsset(
    val sectorTitle: String = "",
    val calculatedTodayCost: Double = 0.0,
    val calculatedAssetCost: Double = 0.0
) : SortableItem()
