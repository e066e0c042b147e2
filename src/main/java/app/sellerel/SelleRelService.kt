/*
 * Retrofit interface for the paged GET to feature_guide, filtered by operating system.
 */
package app.sellerel

import app.dto.PaginationMetaDto
import app.dto.VersionInfo
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface SelleRelService {

   /**
    * Returns the raw Response, so callers can check the HTTP status before they read the paginated
    * body.
    */
   @GET("feature_guide")
   suspend fun fetchSelleRel(
      @Query("os") os: String,
      @Query("page") page: Int,
      @Query("per_page") perPage: Int
   ): Response<PaginationMetaDto<VersionInfo>>


}
