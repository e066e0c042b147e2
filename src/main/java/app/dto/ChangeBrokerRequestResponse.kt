/*
 * Wraps a ChangeBrokerResponse with a success flag, and compares and hashes instances by both.
 */
package app.dto

import java.io.Serializable

class ChangeBrokerRequestResponse : Serializable {
    /**
     * Must be assigned before toString, equals or hashCode runs, because reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var result: ChangeBrokerResponse
        private set

    var isSuccess: Boolean = false
        private set

    override fun toString(): String {
        return "ChangeBrokerRequestResponseDto(result=$result, isSuccess=$isSuccess)"
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChangeBrokerRequestResponse) return false

        if (result != other.result) return false
        if (isSuccess != other.isSuccess) return false

        return true
    }

    override fun hashCode(): Int {
        var result1 = result.hashCode()
        // After multiplying by 31, the flag adds 1 when true and 0 when false.
        result1 = 31 * result1 + (if (isSuccess) 1 else 0)
        return result1
    }
}
