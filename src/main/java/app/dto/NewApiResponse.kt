/*
 * Generic serializable envelope for an API reply: a payload of type T, a success flag, a message
 * and an error code, compared field by field.
 */
package app.dto

import java.io.Serializable

class NewApiResponse<T> : Serializable {
    var data: T = null as T
    var isSuccess: Boolean = false
    /**
     * Must be set before equals, hashCode or toString runs; each reads it and would otherwise
     * throw.
     */
    lateinit var message: String
    var errorCode: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NewApiResponse<*>) return false

        if (data != other.data) return false
        if (isSuccess != other.isSuccess) return false
        if (message != other.message) return false
        if (errorCode != other.errorCode) return false

        return true
    }

    override fun hashCode(): Int {
        // A null payload hashes as 0.
        var result = data?.hashCode() ?: 0
        result = 31 * result + (if (isSuccess) 1 else 0)
        result = 31 * result + message.hashCode()
        result = 31 * result + errorCode
        return result
    }

    override fun toString(): String {
        return "NewApiResponse(data=$data, isSuccess=$isSuccess, message=$message, errorCode=$errorCode)"
    }
}
