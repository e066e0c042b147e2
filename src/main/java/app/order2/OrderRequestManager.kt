/*
 * Keeps one shared list of order requests and sends them to the order service one after another,
 * telling registered listeners about each change of status. sendFrom puts a batch at the front of
 * that list and starts the first request; sendOrder sets its status, builds the query and picks
 * add, edit or delete by type; when the call finishes, the next request is posted 300 ms later
 * through scheduleRetry and sendNext. Failures about agreements or rejected orders are shown as
 * bottom sheets over the current activity. The count methods and clearIfIdle read that same list.
 */
package app.order2

import android.app.Activity
import android.os.Handler
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import agreement.AgreementStateRepository
import androidx.core.os.bundleOf
import app.account.repository.CustomerDetailsRepository
import app.context.ViewIds
import app.data.repository.ErrorLogger
import app.dto.OrderQuery
import app.dto.StockInfo
import app.media.ActivityProvider
import app.order.OrderRepository
import app.order3.OrderRequest
import app.settings3.AppSettings
import app.ui.AnalyticsLogger
import com.google.gson.Gson
import util.ViewUtils
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.agreement.AgreementContentPage
import com.cylaren.trader.controller.agreement.AgreementsPage
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.playSound
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.helper.extension.showBottomSheet
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.order.add.AddOrderPage
import com.cylaren.trader.data.repository.order.OrderAgreementError
import com.cylaren.trader.data.repository.order.OrderFail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

// Request status: 0 = pending, 1 = sent, 2 = not sent.
// Request type: 0 = new order, 1 = modify, any other = delete.
object OrderRequestManager {

        /**
         * Shared by every sender, so all senders add to one list
         * and notify one set of listeners.
         */
        val orderRequests: ArrayList<OrderRequest> = ArrayList()
        /**
         * Listeners are not checked for duplicates, so one added twice is notified twice.
         */
        val listeners: ArrayList<OrderRequestListener> = ArrayList()

        private fun showAgreementAlert(
            instrument: StockInfo,
            activity: Activity,
            orderAgreementError: OrderAgreementError
        ) {

            // The instrument name is recorded before the sheet is built, and a HomePage then
            // refreshes its badge.
            AgreementStateRepository.addTitle(instrument.name)

            if (activity is HomePage) {
                activity.updateBadge()
            }

            val container = ViewUtils.inflate(activity, R.layout.layout_alert_sheet_alt)

            val dialog = showBottomSheet(
                activity,
                container,
                7.secondsToMillis()
            )

            container.findViewById<ImageView>(ViewIds.alertImageView).hide()

            // A blank error message is replaced with the generic try-again text.
            container.findViewById<TextView>(ViewIds.alertMessageTextView)
                .setText(orderAgreementError.message.run {
                    if (isBlank()) activity.getString(R.string.please_try_again) else this
                })

            container.findViewById<TextView>(ViewIds.alertButtonTextView)
                .setText(R.string.goto_agreements_page)

            container.findViewById<LinearLayout>(ViewIds.alertButton)
                .setOnClickListener { view ->
                    dialog.dismiss()
                    // With an agreement id, the page for that agreement opens with the id under
                    // "code" and request code 100; without one, the list of agreements opens.
                    if (orderAgreementError.id != null) {
                        activity.startActivityForResult(
                            activity.createIntent(
                                AgreementContentPage::class.java,
                                bundleOf(
                                    "code" to orderAgreementError.id)
                            ),
                            100
                        )
                    } else {
                        activity.startActivity(
                            activity.createIntent(
                                AgreementsPage::class.java
                            )
                        )
                    }

                }
        }

        /**
         * Moves to the following request of the same batch; sendFrom stops once the index passes
         * the end.
         */
        fun sendNext(inOrderRequests: ArrayList<OrderRequest>, index: Int) {
            sendFrom(inOrderRequests, index + 1)
        }

        /**
         * Used as the status callback of sendOrder, so listeners hear about the request when it
         * becomes sending and again when it finishes.
         */
        fun sendRequest(orderRequest: OrderRequest) {
            dispatchOrderUpdate(orderRequest)
        }

        /**
         * Requests of the order ticket as last built, kept for the send panel.
         */
        val savedOrders: ArrayList<OrderRequest> = ArrayList()

        /**
         * Replaces the saved list's content with the given requests; the request objects are
         * shared, not copied.
         */
        fun saveOrders(orders: ArrayList<OrderRequest>) {
            savedOrders.clear()
            savedOrders.addAll(orders)
        }

        fun scheduleRetry(inOrderRequests: ArrayList<OrderRequest>, index: Int) {
            // Posts to a Handler on the calling thread's Looper, so the next request starts 300 ms
            // after the previous one has finished.
            Handler().postDelayed({ sendNext(inOrderRequests, index) }, 300)
        }

    fun startAddOrderPage(
        activity: Activity,
        inOrderRequests: ArrayList<OrderRequest>
    ) {
        // When isOrderConfirmationShown is set, nothing is sent here. The requests are only passed to
        // AddOrderPage as serialized text.
        if (!appSettings().isOrderConfirmationShown())
            sendFrom(inOrderRequests)

        // AddOrderPage opens in both cases; if sending started above, the first request is
        // serialized with the sending status, because sendOrder sets it before returning.
        activity.startActivity(
            android.content.Intent(activity, AddOrderPage::class.java)
                .putExtra(
                    "orderRequests",
                    Gson().toJson(inOrderRequests)
                )
        )
    }

    interface OrderRequestListener {
        fun onOrderChanged(orderRequest: OrderRequest?)
    }

    fun notifyListeners(orderRequest: OrderRequest?) {
        listeners.forEach {
            it.onOrderChanged(orderRequest)
        }
    }

    /**
     * Sends a single request as a batch of one, so the send sound is allowed.
     */
    fun submitOrder(orderRequest: OrderRequest) {
        sendFrom(arrayListOf(orderRequest))
    }

    fun clearIfIdle() {
        // Clears only when no request is in the sending status; listeners then get null to mark
        // the emptied list.
        if (hasPending())
        else {
            orderRequests.clear()
            notifyListeners(null)
        }
    }

    fun getSize(): Int = orderRequests.size

    fun isEmpty() = orderRequests.isEmpty()

    fun countFailed() = orderRequests.count { it.status == OrderRequest.STATUS_ERROR }

    /**
     * Counts requests that finished either way; for statuses sent, not sent and sending it gives
     * 2, while countFailed and countSent each give 1.
     */
    fun countDone() = orderRequests.count {
        it.status == OrderRequest.STATUS_SENT || it.status == OrderRequest.STATUS_ERROR
    }

    fun countSent() = orderRequests.count { it.status == OrderRequest.STATUS_SENT }

    fun hasPending(): Boolean =
        orderRequests.any { it.status == OrderRequest.STATUS_SENDING }

    fun addListener(listener: OrderRequestListener?) {
        listener ?: return
        listeners.add(listener)
    }

    fun removeListener(listener: OrderRequestListener?) {
        listener ?: return
        // Removes only the first occurrence if the listener was added more than once.
        listeners.remove(listener)
    }

    fun dispatchOrderUpdate(orderRequest: OrderRequest?) {
        notifyListeners(orderRequest)
    }

    fun showAgreementError(orderAgreementError: OrderAgreementError, instrument: StockInfo) {
        // Nothing is shown when no activity is available; otherwise the alert is built on that
        // activity's UI thread.
        ActivityProvider.activity?.let { activity ->
            activity.runOnUiThread {
                showAgreementAlert(instrument, activity, orderAgreementError)
            }
        }
    }

    fun sendOrder(
        orderRequest: OrderRequest,
        onChangeStatus: Runnable,
        onComplete: Runnable,
        playSoundOnSend: Boolean
    ) {

        // The sound plays only for new orders, only when enabled in settings, and only for the
        // first request of a batch, since sendFrom passes index == 0.
        if (orderRequest.type == OrderRequest.TYPE_SEND && appSettings().isPlaySound() && playSoundOnSend)
            ActivityProvider.activity.playSound(R.raw.audio_sent)

        // Status is set and reported before the query is built, so listeners see the request as
        // sending at once.
        orderRequest.status = OrderRequest.STATUS_SENDING
        onChangeStatus.run()
        // Fields that do not apply stay null: the decision id only for edits, the validity date
        // only when validityType is 2, account, instrument and side only for new orders and edits,
        // and the request id only for drafts.
        val orderQuery = OrderQuery(
            orderRequest.price,
            orderRequest.quantity,
            orderRequest.disclosedQuantity,
            orderRequest.remainingQuantity,
            if (orderRequest.type == OrderRequest.TYPE_EDIT) orderRequest.decisionId else null,
            orderRequest.validityType,
            if (orderRequest.validityType == 2) orderRequest.validityDate else null,
            if (orderRequest.type == OrderRequest.TYPE_SEND || orderRequest.type == OrderRequest.TYPE_EDIT) orderRequest.accountId else null,
            if (orderRequest.type == OrderRequest.TYPE_SEND || orderRequest.type == OrderRequest.TYPE_EDIT) orderRequest.instrument.instrumentId else null,
            if (orderRequest.type == OrderRequest.TYPE_SEND || orderRequest.type == OrderRequest.TYPE_EDIT) if (orderRequest.isBuy()) "Buy" else "Sell" else null,
            if (orderRequest.isDraft) orderRequest.id else null
        )

        // Any type other than send or edit is treated as a delete, which needs only the decision
        // id.
        val source = when (orderRequest.type) {
            OrderRequest.TYPE_SEND -> OrderRepository().addOrder(orderQuery)
            OrderRequest.TYPE_EDIT -> OrderRepository().editOrder(orderQuery)
            else -> OrderRepository().deleteOrder(orderRequest.decisionId)
        }

        // The call runs in a Main-dispatcher scope, and its errors also go to an ErrorLogger
        // tagged "orderRequest".
        source.runOn(CoroutineScope(Dispatchers.Main), null)
            .addHandler(ErrorLogger("orderRequest"))
            .onSuccess {
                orderRequest.status = OrderRequest.STATUS_SENT
                if (orderRequest.type == OrderRequest.TYPE_SEND)
                    AnalyticsLogger.logOrder(
                        "order_apiRequest_success",
                        orderRequest,
                        orderRequest.instrument
                    )
                // After a successful cancel request, customer details are fetched again.
                if (orderRequest.type == OrderRequest.TYPE_CANCEL)
                    CustomerDetailsRepository().getDetails()
                        .addHandler(ErrorLogger("orderRequest"))
                        .runOn(CoroutineScope(Dispatchers.IO), null)
            }
            .onResult {
                // A failure that is neither OrderAgreementError nor OrderFail counts as status 2,
                // so the request no longer shows as pending.
                if (it !is OrderAgreementError && it !is OrderFail && orderRequest.status == OrderRequest.STATUS_SENDING)
                    orderRequest.status = OrderRequest.STATUS_ERROR

                // An agreement error shows the agreement alert and then marks the request as sent,
                // not failed.
                if (it is OrderAgreementError) {
                    showAgreementError(it, orderRequest.instrument)
                    orderRequest.status = OrderRequest.STATUS_SENT
                }

                // A rejected order shows its message for 5 seconds over the current activity, when
                // there is one, and is marked not sent.
                if (it is OrderFail) {
                    ActivityProvider.activity?.let { activity ->
                        val container =
                            ViewUtils.inflate(activity, R.layout.layout_error_alert_sheet)
                        container.findViewById<TextView>(ViewIds.errorTextView).text = it.message
                        showBottomSheet(activity, container, 5.secondsToMillis())
                    }
                    orderRequest.status = OrderRequest.STATUS_ERROR
                }
            }
            .onFinished {
                // The status callback runs before the completion step, so listeners see the final
                // status before the next request is posted.
                onChangeStatus.run()
                onComplete.run()
            }
    }

    fun sendFrom(inOrderRequests: ArrayList<OrderRequest>, index: Int = 0) {
        // The batch is added only on the first step; inserting each at position 0 leaves it
        // reversed at the front, so [A, B] added to [X] gives [B, A, X].
        if (index == 0)
            inOrderRequests.forEach {
                orderRequests.add(0, it)
            }
        // An index at or past the end of the batch ends the chain without further callbacks.
        if (inOrderRequests.size > index) {
            val orderRequest = inOrderRequests[index]
            sendOrder(orderRequest,
                { sendRequest(orderRequest) },
                { scheduleRetry(inOrderRequests, index) },
                index == 0
            )
        }
    }

    /**
     * A new AppSettings is made on each call.
     */
    fun appSettings(): AppSettings = AppSettings()
}
