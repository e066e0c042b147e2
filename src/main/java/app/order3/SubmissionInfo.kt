/*
 * Serializable submission entry whose raw submit date is shown through DateUtils.toPersianDate.
 */
package app.order3

import app.media.DateUtils
import java.io.Serializable

class SubmissionInfo(
        val submitDate: String,
        val description: String,
        val stateTitle: String): Serializable {

    fun getFormattedSubmitDate(): String {
        return DateUtils.toPersianDate(submitDate)
    }
}
