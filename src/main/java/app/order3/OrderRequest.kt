/*
 * Mutable order payload built from an Order for a send, edit or cancel action, carrying its
 * instrument, side, price and quantities. The secondary constructor copies the Order's fields.
 * When no StockInfo is passed, it builds one from the order's trimmed instrument name and id.
 * split breaks the quantity into chunks no larger than the instrument's maximum order quantity,
 * each chunk being a Gson round-trip copy. findByDecisionId scans the live orders cache for an
 * order with the same decision id.
 */
package app.order3

import app.dto.StockInfo
import app.order.OrderRepository
import com.google.gson.Gson

class OrderRequest : SortableItem {
    var isDraft: Boolean = false
    var status: Int = 0
    var id: String = ""
    var validityDate: String = ""
    var instrument: StockInfo = StockInfo()
    var from: String = ""
    var type: Int = 0
    var decisionId: Long = 0
    var side: Int = 0
    var price: Long = 0
    var quantity: Long = 0
    var disclosedQuantity: Long = 0
    var remainingQuantity: Long = 0
    var validityType: Int = 0
    var accountId: Int = 0

    constructor()

    constructor(type: Int, order: Order, instrument: StockInfo? = null): this() {
        this.type = type
        id = order.id
        decisionId = order.decisionId
        // Throws if the order carries no side, because orderSide is forced non-null here.
        side = order.orderSide!!
        price = order.price
        quantity = order.quantity
        disclosedQuantity = order.disclosedQuantity
        remainingQuantity = order.remainingQuantity
        validityType = order.validityType
        validityDate = order.validityDate
        accountId = order.bankAccountId
        from = order.from

        if (instrument != null) {
            this.instrument = instrument
        } else {
            val stock = StockInfo()
            stock.name = order.trimmedInstrumentName
            stock.instrumentId = order.instrumentId
            this.instrument = stock
        }
    }

    fun split(): ArrayList<OrderRequest> {
        var qty = quantity
        val list: ArrayList<OrderRequest> = ArrayList()
        // Example: quantity 2500 with a maximum of 1000 yields chunks of 1000, 1000 and 500, while
        // a quantity of zero or less yields an empty list.
        while (qty > 0) {
            val c = this.copy()
            c.quantity = kotlin.math.min(qty, instrument.maximumOrderQuantity)
            qty -= c.quantity
            list.add(c)
        }
        return list
    }

    fun findByDecisionId(): Order? {
        for (o in OrderRepository.getLiveOrdersCache()) {
            if (o.decisionId == decisionId)
                return o
        }
        return null
    }

    fun copy(): OrderRequest {
        return Gson().fromJson(Gson().toJson(this), OrderRequest::class.java)
    }

    fun isBuy(): Boolean {
        return side == 1
    }

    companion object {
        const val STATUS_SENDING: Int = 0
        const val STATUS_SENT: Int = 1

        const val STATUS_ERROR: Int = 2

        const val TYPE_SEND: Int = 0

        const val TYPE_EDIT: Int = 1

        const val TYPE_CANCEL: Int = 2
    }
}
