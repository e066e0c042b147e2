/*
 * Holds one change-broker request as plain strings plus nullable numeric codes, and derives a
 * reason message, a status label and an edit permission from those codes. Strings default to empty
 * and codes to null, so an instance can be built with no arguments.
 */
package app.dto

import java.io.Serializable

data class ChangeBrokerRequestDto(
    val id: String = "",
    val date: String = "",
    var securityName: String = "",
    var companyName: String = "",
    var marketTitle: String = "",
    var number: String = "",
    var transferCode: String = "",
    val detailDescription: String = "",
    val changeBrokerDetailStateId: Int? = null,
    val resultId: Int? = null,
    val reasonId: Int? = null,
    val cancelRequest: Boolean? = null
) : Serializable {

    /**
     * Maps reasonId 1 to 6 to a fixed message each; null or any other id yields "--".
     */
    val reasonDescription: String
        get() = when (reasonId) {
            1 -> "سهامدار در نماد درخواست شده دارای محدودیت تغییر ناظر است"
            2 -> "کد سهامداری مجاز نیست"
            3 -> "نماد سهم مجاز نیست"
            4 -> "سهامدار در نماد درخواست شده دارایی ندارد"
            5 -> "سایر"
            6 -> "درخواست به دلیل بدهکاری مشتری قابل پذیرش نمی باشد"
            else -> "--"
        }

    // Missing values fall back to result 1, state 0 and no cancel request.
    fun buildResult(): String {
        // The label is OrderState's statusLabel for these three values, so the three codes decide
        // the text shown.
        return OrderState(
            resultId = resultId ?: 1,
            detailStateId = changeBrokerDetailStateId ?: 0,
            cancelRequest = cancelRequest ?: false
        ).statusLabel
    }

    /**
     * True only for state 1, 3 or 4; a null state is not in the list, so it gives false.
     */
    fun isChangeAllowed(): Boolean =
        changeBrokerDetailStateId in listOf(1, 3, 4)

}
