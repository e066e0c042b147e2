/*
 * Reports request outcomes to AnalyticsLogger under the log tag: for a failure, the exception's
 * non-null error; for a success, the non-null requestInfo when its data is a ServiceResponse. Idle
 * and other values log nothing, and nothing is logged at all when log is empty.
 */
package app.data.repository

import app.network.ApiResult
import app.network.ServiceResponse
import app.ui.AnalyticsLogger

/**
 * [ErrorLogger] is responsible for logging errors, implementing the [RequestHandler] interface.
 */
class ErrorLogger(
    private val log: String,
) : RequestHandler {

    override fun <T> handle(value: T) {
        when (value) {
            is ApiResult.Failure -> {
                if (log.isNotEmpty()) {
                    value.exception.error?.let { AnalyticsLogger.logRequest(log, it) }
                }
            }
            is ApiResult.Success<*> -> {
                if (log.isNotEmpty()) {
                    (value.data as? ServiceResponse<*>)?.requestInfo?.let { info ->
                        AnalyticsLogger.logRequest(log, info)
                    }
                }
            }
            else -> Unit
        }
    }
}
