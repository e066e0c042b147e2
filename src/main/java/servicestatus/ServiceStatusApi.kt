package servicestatus

import app.dto.ServiceStatusDto
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.GET

/**
 * The service status, asked of the API host first and then of the static host and its backup, as
 * the update check rotates its hosts.
 */
class ServiceStatusApi {
    interface Service {
        @GET("service_status")
        suspend fun getStatus(): Response<ServiceStatusDto>

        @GET("status/android.json")
        suspend fun getStaticStatus(): Response<ServiceStatusDto>
    }

    /**
     * First host: the API host's live endpoint. The next two serve one static file.
     */
    suspend fun getStatusFirst() = ApiServiceFactory.createApiKeyService(Service::class.java).getStatus()

    /**
     * The static file's path is the same on the static host and on its backup.
     */
    suspend fun getStatusSecond() = ApiServiceFactory.createStaticService(Service::class.java).getStaticStatus()

    /**
     * The same file as getStatusSecond, asked of the backup host next.
     */
    suspend fun getStatusThird() = ApiServiceFactory.createStaticBackupService(Service::class.java).getStaticStatus()
}
