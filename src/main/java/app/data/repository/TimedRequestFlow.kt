package app.data.repository

import app.network.FailureResult
import retrofit2.Response as ApiResponse

/**
 * [TimedRequestFlow] is a [CustomRepositoryFlow] whose mapped type is the response type itself and
 * whose error type is [FailureResult]. The timeout is set to 40 seconds by default.
 */
class TimedRequestFlow<T>(
    timeoutMillis: Long = 40_000,
    serviceFlow: suspend () -> ApiResponse<T>,
) : CustomRepositoryFlow<T, T, FailureResult>(timeoutMillis, serviceFlow)
