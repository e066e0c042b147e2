package app.dto

import dg.c_2
import java.io.Serializable

//Pagination
data class PaginationMeta(
   @c_2("has_next") var hasNext: Boolean = false,
   @c_2("has_prev") var hasPrev: Boolean = false,
    @c_2("per_page") var perPage: Int = 0,
    var page: Int = 0,
    var pages: Int = 0,
    var total: Int = 0
):Serializable
