/*
 * Maps a result id, a detail state id and a cancel-request flag to a Persian status label.
 */
package app.dto

class OrderState(
    private val resultId: Int,
    private val detailStateId: Int,
    private val cancelRequest: Boolean
) {
    /**
     * Checks run in order and the first match wins: detail 1 beats any result; detail 3 with
     * result 2 gives the in-progress or cancel label, not done; detail 7 with result 5 gives not
     * done; unmatched pairs give "--".
     */
    val statusLabel: String
        get() {
            if (detailStateId == 1)
                return "ثبت"
            if (listOf(3, 4, 9).contains(detailStateId)) {
                return if (cancelRequest)
                    "درخواست انصراف"
                else
                    "در جریان"
            }
            if (listOf(2, 6, 7).contains(resultId)) {
                return "انجام شده"
            }

            if (listOf(7, 8).contains(detailStateId) && resultId == 5)
                return "انجام نشد"

            if (resultId == 8)
                return "مردود"

            if (resultId == 3)
                return "انصراف"

            if (listOf(4, 10).contains(resultId))
                return "برگشت"

            return if (resultId == 9)
                "برگشت ناقص"
            else
                "--"

        }
}
