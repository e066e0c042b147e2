/*
 * Wraps a result of type T with a success flag and an optional error message, all with private
 * setters.
 */
package app.dto

import java.io.Serializable

class TrustResponse<T> : Serializable {
    /**
     * null as T is an unchecked cast that succeeds under erasure, so result starts as null even
     * for a non-null T, and hashCode guards it with ?: 0.
     */
    var result: T = null as T
        private set
    var isSuccess: Boolean = false
        private set
    var errorMessage: String? = null
        private set

    override fun toString(): String {
        return "TrustResponseDto(result=$result, isSuccess=$isSuccess, errorMessage=$errorMessage)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrustResponse<*>) return false

        if (result != other.result) return false
        if (isSuccess != other.isSuccess) return false
        if (errorMessage != other.errorMessage) return false

        return true
    }

    override fun hashCode(): Int {
        var result1 = result?.hashCode() ?: 0
        result1 = 31 * result1 + (if (isSuccess) 1 else 0)
        result1 = 31 * result1 + (errorMessage?.hashCode() ?: 0)
        return result1
    }
}
