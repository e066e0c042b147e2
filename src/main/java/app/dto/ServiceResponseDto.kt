/*
 * Wraps an integer service result and maps it to a ServiceResultCode.
 */
package app.dto

import java.io.Serializable

class ServiceResponseDto : Serializable {

    var serviceResponse: Int = 0

    /**
     * Scans the enum for the constant whose value matches. For example, 255 gives
     * HANDLED_BY_SERVER, while a number with no constant, such as 3, makes first throw
     * NoSuchElementException.
     */
    fun getServiceResult() : ServiceResultCode {
        return ServiceResultCode.values().first{
            it.value == serviceResponse
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServiceResponseDto) return false

        if (serviceResponse != other.serviceResponse) return false

        return true
    }

    override fun hashCode(): Int {
        return serviceResponse
    }

    override fun toString(): String {
        return "ServiceResponseDto(serviceResponse=$serviceResponse)"
    }


}
