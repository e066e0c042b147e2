package app.dto

import java.io.Serializable

/** One page of a list that the server pages (pages are counted from 1). */
data class PaginationList<T>(
    var data: ArrayList<T> = arrayListOf(),
    var totalCount: Int = 0,
    var pageCount: Int = 0,
) : Serializable {
    /**
     * Pages count from 1: page 3 of pageCount 3 has no more, and pageCount 0 never has any.
     */
    fun hasMorePages(page: Int) = page < pageCount
}
