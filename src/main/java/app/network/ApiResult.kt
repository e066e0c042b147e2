/*
 * Models a call's state: Idle before any result, Success carrying data, or Failure carrying a
 * FailureException.
 */
package app.network

import com.cylaren.trader.data.service.FailureException

sealed interface ApiResult<out T> {
    object Idle : ApiResult<Nothing>
    data class Success<T>(val data: T) : ApiResult<T>
    data class Failure(val exception: FailureException) : ApiResult<Nothing> {
        override fun toString(): String = "Error(exception=$exception)"
    }
}
