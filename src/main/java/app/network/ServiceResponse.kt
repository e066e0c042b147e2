/*
 * Holds a call's result together with optional request information.
 */
package app.network

data class ServiceResponse<T>(
        val successResult: T,
        val requestInfo: RequestInfo?,
)
