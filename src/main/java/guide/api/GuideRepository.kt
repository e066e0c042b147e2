/*
 * Passes version guide requests straight to a GuideApi built by createApiKeyService and returns
 * its Response.
 */
package guide.api

import app.network.ApiServiceFactory

class GuideRepository {

    private val api = ApiServiceFactory.createApiKeyService(GuideApi::class.java)

    suspend fun getVersionGuide(os: String, page: Int, perPage: Int) =
        api.getVersionGuide(os, page, perPage)

}
