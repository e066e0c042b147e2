/*
 * Fetches the position of one order, identified by isin, order date and host order number, in a
 * timed request flow.
 */
package app.order

import app.data.repository.TimedRequestFlow
import app.order.api.OrderApi

class OrderPositionRepository {
    fun getPosition(
        isin:String,
        orderDate:String,
        hostOrderNumber:String
    ) = TimedRequestFlow { OrderApi().fetchPosition(isin, orderDate, hostOrderNumber) }.collect()
}
