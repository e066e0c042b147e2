/*
 * Serializable holder of three server time strings, all lateinit; outside code can read only
 * serverDateTimeNow, and its setter is private. equals, hashCode and toString read every field, so
 * each throws UninitializedPropertyAccessException if any field is unset.
 */
package app.dto

import java.io.Serializable

class ServerTime : Serializable {
    private lateinit var timeTick:String
    lateinit var serverDateTimeNow:String
        private set
    private lateinit var timezoneOffset:String


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServerTime) return false

        if (timeTick != other.timeTick) return false
        if (serverDateTimeNow != other.serverDateTimeNow) return false
        if (timezoneOffset != other.timezoneOffset) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the three strings in declaration order with the 31 multiplier, the same fields
        // that equals compares.
        var result = timeTick.hashCode()
        result = 31 * result + serverDateTimeNow.hashCode()
        result = 31 * result + timezoneOffset.hashCode()
        return result
    }

    override fun toString(): String {
        return "ServerTimeDto(timeTick=$timeTick, serverDateTimeNow=$serverDateTimeNow, timezoneOffset=$timezoneOffset)"
    }


}
