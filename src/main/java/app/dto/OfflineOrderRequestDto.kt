/*
 * Holds one offline order request as mutable Serializable fields with nullable numeric codes, and
 * derives display values from those codes. The side label and the reason text both key off
 * requestTypeId, and reasonText picks its table through isBuyRequest. statusText hands resultId,
 * detailStateId and cancelRequest to OrderState.
 */
package app.dto

import java.io.Serializable

data class OfflineOrderRequestDto(
    var id: String = "",
    var date: String = "",
    var validityDate: String = "",
    var number: String = "",
    var securityName: String = "",

    var requestTypeTitle: String = "",
    var detailStateId: Int? = null,
    var requestTypeId: Int? = null,
    var reasonId: Int? = null,
    var resultId: Int? = null,
    var validityTypeId: Int? = null,

    var thresholdPrice: Float? = null,
    var quantity: Long? = null,
    var fund: Long? = null,
    var cancelRequest: Boolean? = null
) : Serializable {

    /**
     * A null or unlisted requestTypeId yields an empty string, not "--".
     */
    val requestSideTitle
        get() = with(requestTypeId) {
            when {
                this in listOf(1, 7, 12) -> "سقف"
                this in listOf(2, 8, 13) -> "کف"
                else -> ""
            }
        }

    /**
     * The same reasonId reads differently per table: 3 and 4 differ between the two. requestTypeId
     * 12 or null uses the second table, and an unmatched id gives "--".
     */
    val reasonText
        get() = if (isBuyRequest)
            when (reasonId) {
                1 -> "کد سهامداری مجاز نیست"
                2 -> "نماد سهم مجاز نیست"
                3 -> "مانده مشتری کافی نیست"
                4 -> "مشتری مسدود شده است"
                5 -> "سایر"
                8 -> "اتمام تاریخ اعتبار درخواست"
                else -> "--"
            }
        else
            when (reasonId) {
                1 -> "کد سهامداری مجاز نیست"
                2 -> "نماد سهم مجاز نیست"
                3 -> "سهامدار در نماد درخواست شده داریی ندارد"
                4 -> "ناظر مجاز نیست"
                5 -> "سهامدار در نماد درخواست شده درای محدودیت است"
                6 -> "مشتری مسدود شده است"
                7 -> "سایر"
                8 -> "اتمام تاریخ اعتبار درخواست"
                else -> "--"
            }

    /**
     * A null resultId becomes 1 and a null detailStateId becomes 0. The cancel flag is true only
     * when cancelRequest is exactly true, so null counts as false.
     */
    val statusText
        get() = OrderState(
            resultId ?: 1,
            detailStateId ?: 0,
            cancelRequest == true
        ).statusLabel

    /**
     * A null detailStateId is not in the list, so this gives false.
     */
    val isDetailStateFinal get() = detailStateId in listOf(1, 3, 4)

    /**
     * Only ids 1 and 7 count. Null gives false and sends reasonText to its second table.
     */
    val isBuyRequest get() = requestTypeId in listOf(1,7)
}
