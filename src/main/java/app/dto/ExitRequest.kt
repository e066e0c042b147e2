/*
 * Describes one exit request by its submit date, its numeric type and state codes, and their
 * titles. All five fields take part in toString, equals and hashCode, so the codes and their
 * titles are compared separately.
 */
package app.dto

import java.io.Serializable

class ExitRequest : Serializable {
    /**
     * All three lateinit strings must be assigned before toString, equals or hashCode is called,
     * since each of these reads them and would otherwise throw
     * UninitializedPropertyAccessException.
     */
    lateinit var submitDate: String
        private set
    private var exitRequestType: Int = 0
    lateinit var exitRequestTypeTitle: String
        private set
    private var state: Int = 0
    lateinit var stateTitle: String
        private set

    override fun toString(): String {
        return "ExitRequestDto(submitDate=$submitDate, exitRequestType=$exitRequestType, exitRequestTypeTitle=$exitRequestTypeTitle, state=$state, stateTitle=$stateTitle)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExitRequest) return false

        if (submitDate != other.submitDate) return false
        if (exitRequestType != other.exitRequestType) return false
        if (exitRequestTypeTitle != other.exitRequestTypeTitle) return false
        if (state != other.state) return false
        if (stateTitle != other.stateTitle) return false

        return true
    }

    override fun hashCode(): Int {
        var result = submitDate.hashCode()
        result = 31 * result + exitRequestType
        result = 31 * result + exitRequestTypeTitle.hashCode()
        result = 31 * result + state
        result = 31 * result + stateTitle.hashCode()
        return result
    }
}
