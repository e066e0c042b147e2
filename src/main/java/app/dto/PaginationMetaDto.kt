/*
 * Generic serializable page that pairs an ArrayList of items with the PaginationMeta describing
 * its position and totals.
 */
package app.dto

import java.io.Serializable
import java.util.ArrayList

data class PaginationMetaDto<T>(
    var list: ArrayList<T>,
    var meta: PaginationMeta
) : Serializable
