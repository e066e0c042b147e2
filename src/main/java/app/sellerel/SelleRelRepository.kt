/*
 * Wraps the API-key Retrofit service so callers can fetch one page of version info from the
 * feature guide for a given operating system.
 */
package app.sellerel

import app.dto.PaginationMetaDto
import app.dto.VersionInfo
import app.network.ApiServiceFactory
import retrofit2.Response

class SelleRelRepository {

   private val api = ApiServiceFactory
      .createApiKeyService(SelleRelService::class.java)


   suspend fun fetchSelleRel(os : String, page: Int, perPage: Int): Response<PaginationMetaDto<VersionInfo>> {
      return api.fetchSelleRel(os, page, perPage)
   }


}
