package app.dto

import app.media.DateUtils

/** The last trust registration or exit request (trustType 1 registers, any other exits). */
data class RegistrationStatus(
    val trustType: Int = 0,
    val trustTypeTitle: String = "",
    val stateTitle: String = "",
    val actionReasonTitle: String = "",
    val submitDate: String = ""
) {
    /**
     * Converted on each read, not cached.
     */
    val formattedSubmitDate get() = DateUtils.toPersianDate(submitDate)

    /**
     * Only 1 means register; 0 and every other value read as exit.
     */
    fun findTrustType() = if (trustType == 1) AccountAction.REGISTER else AccountAction.EXIT
}
