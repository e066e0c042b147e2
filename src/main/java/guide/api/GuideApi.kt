/*
 * Declares a paged GET for version guide entries filtered by os, whose body is a PaginationMetaDto
 * of VersionInfo.
 */
package guide.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import app.dto.PaginationMetaDto
import app.dto.VersionInfo

interface GuideApi {

    @GET("version_guide")
    suspend fun getVersionGuide(
        @Query("os") os: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): Response<PaginationMetaDto<VersionInfo>>
}
