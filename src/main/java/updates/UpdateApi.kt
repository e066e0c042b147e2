/*
 * Fetches update data in three ways. One call queries the API-key host with the OS version, the
 * version code and the beta flag. The other two read a fixed JSON file from the static host or
 * from its backup. Each call returns the raw Response.
 */
package updates

import app.dto.UpdateDto
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/** The update check: the API host is asked with this build's details, the static hosts serve a file. */
class UpdateApi {
    interface Service {
        @GET("update")
        suspend fun checkForUpdate(
            @Query("os") osVersion: String,
            @Query("versionCode") versionCode: Int,
            @Query("isBeta") isBeta: Boolean,
        ): Response<UpdateDto>

        /**
         * Both static fetches use this path and differ only in host.
         */
        @GET("update/android.json")
        suspend fun fetchUpdate(): Response<UpdateDto>
    }

    suspend fun checkForUpdate(osVersion: String, versionCode: Int, isBeta: Boolean) =
        ApiServiceFactory.createApiKeyService(Service::class.java).checkForUpdate(osVersion, versionCode, isBeta)

    suspend fun fetchUpdateList() = ApiServiceFactory.createStaticService(Service::class.java).fetchUpdate()

    suspend fun fetchUpdateInfo() = ApiServiceFactory.createStaticBackupService(Service::class.java).fetchUpdate()
}
