/*
 * Turns an order's detail state, result and cancel flag into display values.
 */
package app.dto

import app.media.ActivityProvider
import com.cylaren.asatrader.R
import java.io.Serializable

open class OrderDetail(
    private var detailStateId: Int = 0,
    private var resultId: Int = 0,
    private var cancelRequest: Boolean = false,
) : Serializable {
    val summary: String get() = OrderState(resultId, detailStateId, cancelRequest).statusLabel

    val textColor: Int get() = ActivityProvider.getColor2(R.color.pageText)

    /**
     * Detail states 1, 3 and 4 count as in progress, while state 2 or 0 does not.
     */
    val isInProgress: Boolean
        get() = listOf(1, 3, 4).contains(detailStateId)
}
