/*
 * Generic serializable service reply with a result, a success flag and an error message, compared
 * by value.
 */
package app.dto

import java.io.Serializable

class ServiceResponse<T> : Serializable {
    /**
     * The unchecked null cast means result can be null even for a non-null T.
     */
    val result: T = null as T
    final var isSuccess = false
        private set
    private var errorMessage = ""
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServiceResponse<*>) return false
        if (result != other.result) return false
        if (isSuccess != other.isSuccess) return false
        if (errorMessage != other.errorMessage) return false
        return true
    }

    override fun hashCode(): Int {
        // A null result goes through the nullable hashCode extension and adds 0 instead of
        // throwing.
        var result1 = result.hashCode()
        result1 = 31 * result1 + (if (isSuccess) 1 else 0)
        result1 = 31 * result1 + errorMessage.hashCode()
        return result1
    }

    override fun toString(): String {
        return "NewServiceResponseDto(result=$result, isSuccess=$isSuccess, errorMessage=$errorMessage)"
    }

}
