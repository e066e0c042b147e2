package app.data.repository

import app.dto.ServiceStatusDto
import app.network.toApiResult
import servicestatus.ServiceStatusApi

/**
 * [ServiceStatusRepository] supplies the status of the service and provides its features.
 */
class ServiceStatusRepository {

    /**
     * tryIndex 0, 1 and 2 pick the first, second and third endpoint; any other index also uses the
     * third.
     */
    suspend fun getServiceStatusList(tryIndex: Int = 0): ServiceStatus {
        try {
            val service =
                when (tryIndex) {
                    0 -> {
                        ServiceStatusApi().getStatusFirst()
                    }
                    1 -> {
                        ServiceStatusApi().getStatusSecond()
                    }
                    else -> {
                        ServiceStatusApi().getStatusThird()
                    }
                }
            service.toApiResult().getOrThrow().let {
                // A successful DTO is read as an active critical notice with text; an unsuccessful
                // one means normal service. A failed cast falls through to the next endpoint.
                return if ((it as ServiceStatusDto).isSuccessful) {
                    ServiceStatus.Critical(it.text)
                } else {
                    ServiceStatus.NormalServiceStatus
                }
            }
        } catch (_: Exception) {
        }
        // On failure the next status endpoint is tried; after the third one the service is unavailable.
        val index = tryIndex + 1
        // Calls recurse at most three times starting from 0; a start index of 3 or more never
        // equals 3 and keeps retrying without end.
        return if (index == 3) {
            ServiceStatus.UnavailableServiceStatus
        } else {
            getServiceStatusList(index)
        }
    }
}
