package app.data.repository

import app.network.FailureResult
import retrofit2.Response as ApiResponse

/**
 * [TimedStreamFlow] is a [CustomRepositoryFlow] with a separate mapped type [S] and an error type of
 * [FailureResult]. The timeout is set to 40 seconds by default.
 */
class TimedStreamFlow<T, S>(
    timeoutMillis: Long = 40_000,
    serviceFlow: suspend () -> ApiResponse<T>,
) : CustomRepositoryFlow<T, S, FailureResult>(timeoutMillis, serviceFlow)
