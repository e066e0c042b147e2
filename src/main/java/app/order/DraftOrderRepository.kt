/*
 * Manages server drafts through OrderApi, wrapping each call in a collected TimedStreamFlow. Add
 * and delete reduce the response to its success flag. The list call rewrites the response text,
 * parses it into Order objects, and fills in instrument names and draft status. It then stores the
 * result in the shared companion list.
 */
package app.order

import app.data.instrument.InstrumentRepository
import app.data.repository.TimedStreamFlow
import app.dto.DraftOrderQuery
import app.order.api.OrderApi
import app.order3.Order
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class DraftOrderRepository {

    fun addDraft(draftOrderQuery: DraftOrderQuery) =
        TimedStreamFlow<_, Boolean> { OrderApi().addDraft(draftOrderQuery) }.withDataMapper {
            return@withDataMapper it.success
        }.collect()

    fun deleteDraft(orderId: String) =
        TimedStreamFlow<_, Boolean> { OrderApi().deleteDraft(orderId) }.withDataMapper {
            return@withDataMapper it.success
        }.collect()

    fun getDraftList() = TimedStreamFlow<_, Unit> { OrderApi().fetchDraftList() }.withDataMapper {
        // Map the side names to their codes and rename the date field to match Order
        it.toString()
            .replace("\"Buy\"", "1")
            .replace("\"Sell\"", "2")
            .replace("entryDate", "creationDate")
            .run {
                // The replacements act on the whole string form of the response, so any matching
                // text is rewritten, not only the side and date fields.
                Gson().fromJson<ArrayList<Order>>(this, object : TypeToken<ArrayList<Order>>() {}.type).run {
                    this.forEach { order: Order ->
                        order.instrumentName = InstrumentRepository.findById(order.instrumentId)?.name ?: ""
                        order.decisionStatus = Order.STATE_SERVER_DRAFT
                    }
                    // This replaces the shared list rather than appending to it, so only the
                    // latest parsed fetch is kept.
                    orders = this
                }
            }
    }.collect()

    companion object {

        // The list is shared by every DraftOrderRepository instance and stays empty until
        // getDraftList's mapper runs.
        var orders : ArrayList<Order> = ArrayList()
    }
}
