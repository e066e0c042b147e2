/*
 * Serializable poll record that counts how often it has run against a target and checks whether
 * its lifetime has passed.
 */
package app.order3

import app.dto.PollQuestion
import com.cylaren.trader.controller.helper.extension.nowMillis
import java.io.Serializable
import java.util.Calendar
import java.util.Date

data class PollEvent(
    var id: String = "",
    var version: String = "",
    val startDate: Long = Date().nowMillis(),
    var expireDurationInDays: Int = 0,
    var desiredExecutions: Int = 0,
    var executions: Int = 0,
    var shown: Boolean = false,
    var questions: List<PollQuestion> = emptyList()
) : Serializable {
    /**
     * Expired once now is later than startDate plus expireDurationInDays calendar days, so a
     * duration of 0 expires as soon as any time passes after the start.
     */
    fun isExpired(): Boolean {
        return Calendar.getInstance().apply {
            timeInMillis = startDate
            add(Calendar.DAY_OF_MONTH, expireDurationInDays)
        }.timeInMillis.let { Date().nowMillis() > it }
    }

    /**
     * With desiredExecutions at zero, a new poll already counts as completed.
     */
    fun isCompleted() = executions >= desiredExecutions

    /**
     * Equality and hashCode use only id and version.
     */
    override fun equals(other: Any?): Boolean {
        return other is PollEvent && id == other.id && version == other.version
    }

    override fun hashCode(): Int {
        return 31 * id.hashCode() + version.hashCode()
    }
}
