package app.dto

import com.google.gson.annotations.SerializedName
import java.io.Serializable

//Pagination
data class PaginationMeta(
   @SerializedName("has_next") var hasNext: Boolean = false,
   @SerializedName("has_prev") var hasPrev: Boolean = false,
    @SerializedName("per_page") var perPage: Int = 0,
    var page: Int = 0,
    var pages: Int = 0,
    var total: Int = 0
):Serializable
