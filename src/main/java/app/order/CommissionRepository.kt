/*
 * Wraps the order service's commission calls in timed flows. The list call reduces its entries to
 * one total, and the single query returns its response unmapped.
 */
package app.order

import app.data.repository.TimedRequestFlow
import app.data.repository.TimedStreamFlow
import app.dto.CommissionDto
import app.dto.CommissionListQuery
import app.dto.CommissionQuery
import app.order.api.OrderApi
import com.cylaren.trader.data.service.ListWrapped

class CommissionRepository {
    fun commissionList(commissionListQuery: ListWrapped<CommissionListQuery>) =
        TimedStreamFlow<_, CommissionDto> {
            OrderApi().fetchCommissionList(
                commissionListQuery
            )
        }.withDataMapper {
            // Sum the commission and quantity of every entry into a single total
            var commission = 0L
            var quantity = 0L
            // An empty result gives CommissionDto(0, 0). For example, entries with commission 5
            // and quantity 2, and commission 3 and quantity 4, give CommissionDto(8, 6).
            for (i in it.result.indices) {
                quantity += it.result[i].quantity
                commission += it.result[i].commission
            }
            return@withDataMapper CommissionDto(commission, quantity)
        }.collect()


    /**
     * Unlike commissionList, this adds no data mapper, so the collected response is passed through
     * as is.
     */
    fun getCommission(commissionQuery: CommissionQuery) =
        TimedRequestFlow { OrderApi().fetchCommission(commissionQuery) }.collect()
}
