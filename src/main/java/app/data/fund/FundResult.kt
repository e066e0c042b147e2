/*
 * Result type returned by the fund mappers: a payload on success, a message on failure.
 */
package app.data.fund

sealed interface FundResult<T> {
    data class Success<T>(val data: T) : FundResult<T>
    data class Error<T>(val message: String, val showSupport: Boolean = false) : FundResult<T>
}
