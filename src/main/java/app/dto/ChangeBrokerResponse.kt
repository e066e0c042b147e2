/*
 * Holds a list of ChangeBrokerStatusDto entries and compares by it, so equal elements in the same
 * order make two instances equal. The list must be set before toString, equals or hashCode is
 * called.
 */
package app.dto

import java.io.Serializable

class ChangeBrokerResponse : Serializable {
    lateinit var response: List<ChangeBrokerStatusDto>
        private set

    override fun toString(): String {
        return "ChangeBrokerResponseDto(response=$response)"
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChangeBrokerResponse) return false

        if (response != other.response) return false

        return true
    }

    override fun hashCode(): Int {
        return response.hashCode()
    }
}
