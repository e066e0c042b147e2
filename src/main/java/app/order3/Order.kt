/*
 * Models one trading order and keeps it current from pushed messages, each an array of string
 * fields. applyMessage matches a message to the order by decision and request id, updates its
 * state and quantities, and passes it to the shared companion queue through enqueueMessage. A
 * delayed main-thread run of processQueue then groups the queued messages and shows one alert per
 * group, merging groups of three or more traded messages into a weighted-average price. State
 * changes also schedule a deferred asset refresh and customer-details refresh, each guarded by a
 * flag so that a burst of messages triggers a single request. Registered listeners run after each
 * applied message.
 */
package app.order3

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import androidx.core.os.bundleOf
import app.account.repository.CustomerDetailsRepository
import app.data.repository.AssetRepository
import app.data.repository.CustomerRepository
import app.data.repository.ErrorLogger
import app.media.ActivityProvider
import app.media.AlertManager
import app.media.DateUtils
import app.order.OrderRepository
import app.settings.TradingSettings
import app.settings3.AppSettings
import app.media.DialogHelper
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.home.HomePage
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class Order:SortableItem() {

    var dateTime:String = ""

    var creationDate:String = ""

    var requestTime:String = ""
    var responseTime:String = ""
    var id:String = ""


    var  requestType= 0
    var  side= 0

    /**
     * Zero means unset for both ids; applyMessage takes the ids from the first message it
     * receives.
     */
    var  requestId    =  0L
    var  decisionId   =  0L
    // falls back to side when no explicit order side is set
    var  orderSide:Int?   =  null
        get() = field ?: side


    var  instrumentId = 0

    var  bankAccountId= 0

    var  price        =  0L
    var  quantity     =  0L
    /**
     * Set only from messages with state 7 or 8 and cleared by other states; QueuedMessage uses it
     * in place of price when present.
     */
    var  tradePrice   =  null as Long?

    var  disclosedQuantity = 0L
    var  hostOrderNumber:Long? =  null
    var  remainingQuantity = 0L
    var  tradedQuantity = 0L
    /**
     * Wall-clock millis of the last message applied by applyMessage.
     */
    var  updateTime = 0L

    /**
     * decisionStatus indexes order_status_list_detailed and drives isPending, isClosed and the
     * draft checks; requestState holds RequestState values and indexes order_state_list at
     * requestState - 1.
     */
    var decisionStatus = 0
    var requestState = 0

    var  validityType = 0
    var  errorDate    ="";

    var  errorText    = null as String?

    var  instrumentName =""

    var from =""
    var validityDate = ""
    var expirationDate = ""

    /**
     * When non-null this picks entry 2 (true) or 1 (false) of the detailed status list in
     * getStateText, overriding decisionStatus.
     */
    private var sentToBourse: Boolean? = null

    /**
     * -1 means no stage quantity has arrived yet, so currentStageQuantity reports the full
     * quantity until applyMessage stores one.
     */
    private var  currentStageTradedQuantity = -1L

    val effectiveValidityDate: String get() = if(validityDate.isBlank()) expirationDate else validityDate
    val currentStageQuantity: Long get() = if(currentStageTradedQuantity == -1L) quantity else currentStageTradedQuantity

    /**
     * Gson round-trip deep copy; Gson also serializes private fields, so the copy carries the
     * private fields as well.
     */
    fun copy():Order{
        return Gson().fromJson(Gson().toJson(this).toString(), Order::class.java)
    }

    companion object{

        /**
         * Shared by all orders; the other accesses shown lock on this list.
         */
        var queue = arrayListOf<QueuedMessage>()

        /**
         * Runs on the main looper; each pass of the loop handles one group keyed by the first
         * queued message and repeats until the queue is empty.
         */
        private fun processQueue(){
            while (queue.isNotEmpty()) {
                val current = synchronized(queue) { queue[0] }
                // Messages group by instrument, action, request type and side. The first queued
                // message's key is processed, then the messages grouped under that key are dropped from the
                // queue at the end of the loop body.
                val list = synchronized(queue) { queue.filter{it.instrumentId == current.instrumentId && it.action == current.action && it.type == current.type && it.side == current.side } }
                // Groups of three or more collapse into a single alert whose count is the group
                // size; groups of one or two are shown message by message with count 0.
                if(list.size > 2) {
                    // For actions 2, 5 and 6 the first message represents the group; the
                    // credit-error dialog appears only if every message in the group has a credit
                    // error.
                    if(current.action == 2 || current.action == 5 || current.action == 6){
                        if(list.all { it.hasCreditError } && settings.isErrorControlEnabled())
                            DialogHelper.showOrderError(current.message)
                        dispatchMessage(list.size,current)
                    }else {
                        // Weighted average: prices 100, 110 and 120 with quantities 10, 30 and 20
                        // give a quantity of 60 and a payment of 6700, so the price becomes 6700 /
                        // 60 = 111, since integer division truncates.
                        var quantity = 0L
                        var payment = 0L
                        list.forEach {
                            quantity += it.quantity
                            payment += it.price * it.quantity
                        }
                        // A zero total skips the alert, but the group is still removed below, so
                        // the loop moves on.
                        if (quantity != 0L){
                            current.price = payment / quantity
                            current.quantity = quantity
                            dispatchMessage(list.size,current)
                        }
                    }
                }else{
                    // Messages with a contract error show the contract dialog (when error control
                    // is on) and get no alert.
                    list.forEach {
                        if(settings.isErrorControlEnabled()) {
                            if (it.hasCreditError)
                                DialogHelper.showOrderError(it.message)
                            else if (it.hasContractError)
                                DialogHelper.showErrorMessage(it.message,it.contractNumber)
                        }
                        if(!it.hasContractError)
                            dispatchMessage(0,it)

                    }
                }
                // QueuedMessage does not override equals, so only the instances collected above
                // are removed; same-key messages queued meanwhile stay for a later pass.
                synchronized(queue) { queue.removeAll(list) }
            }
        }

        /**
         * Only the message that arrives on an empty queue schedules processing; messages enqueued
         * within PUSH_MESSAGE_QUEUE_DELAY join that same batch.
         */
        fun enqueueMessage(state: Int, order:Order, message: Array<String>){
            synchronized(queue){
                val newGroup = queue.isEmpty()
                queue.add(QueuedMessage(state, order, message))
                if(newGroup){
                    // the first message of a batch schedules processing of the whole queue
                    val activity = ActivityProvider.activity
                    // With no current activity the run is posted directly to the main looper.
                    if (activity != null) {
                        activity.runOnUiThread {
                            // Handler() binds to the current thread's looper, which runOnUiThread
                            // makes the main thread.
                            Handler().postDelayed({ processQueue() }, PUSH_MESSAGE_QUEUE_DELAY)
                        }
                    } else {
                        Handler(Looper.getMainLooper()).postDelayed({ processQueue() }, PUSH_MESSAGE_QUEUE_DELAY)
                    }
                }
            }
        }

        @SuppressLint("MissingPermission")
        private fun dispatchMessage(before: Int, state: QueuedMessage){
            synchronized(queue){
                val activity = ActivityProvider.activity
                if (activity != null) {
                    activity.runOnUiThread {
                        postShowOrderMessage(state, before, activity)
                    }
                }
            }
        }


        /**
         * Each listener's exception is caught, so one failing listener does not stop the others.
         */
        private fun notifyListeners() {
            receivePushListeners.forEach {
                try {
                    it.run()
                } catch (e: Exception) {
                }
            }
        }


        /**
         * Coalescing flags: set when a refresh is scheduled and cleared by the matching flush.
         */
        var updateAssetRequest = false
        var updateTradableAmountRequest = false
        val SORT_KEYS: ArrayList<String> = arrayListOf(
            "creationDate", //تاریخ
            "instrumentName", //نماد
            "orderSide", //سمت
            "quantity", //حجم
            "tradedQuantity", //معامله شده
            "decisionStatus", //وضعیت
            "price" //قیمت
        )
        val INSTRUMENT_SORT_KEYS: ArrayList<String> = arrayListOf(
            "creationDate", //تاریخ
            "orderSide", //سمت
            "quantity", //حجم
            "tradedQuantity", //معامله شده
            "decisionStatus", //وضعیت
            "price" //قیمت
        )

    /**
     * The first call schedules flushSendRequests; further calls before the flush only keep the
     * flag set, so they add no extra request.
     */
    private fun scheduleSendNotification() {
        synchronized(updateAssetRequest){
            val scheduled = updateAssetRequest
            updateAssetRequest = true
            if(!scheduled){
                // The delay before refreshing assets comes from the base data (CustomerRepository.timeOutValue).
                // nextUpdate records when that refresh is due.
                val delay = CustomerRepository.timeOutValue
                val activity = ActivityProvider.activity
                if (activity != null) {
                    activity.runOnUiThread {
                        Handler().postDelayed({ flushSendRequests() }, delay)
                    }
                } else {
                    Handler(Looper.getMainLooper()).postDelayed({ flushSendRequests() }, delay)
                }
                // Holds -1 when no refresh is pending; flushSendRequests resets it.
                nextUpdate = DateUtils.currentMillis() + delay

            }
        }

    }

    /**
     * Same coalescing pattern as scheduleSendNotification, with the fixed
     * UPDATE_TRADABLE_AMOUNT_DELAY and flushStatusRequests.
     */
    private fun scheduleAcceptNotification(){
        synchronized(updateTradableAmountRequest){
            val scheduled = updateTradableAmountRequest
            updateTradableAmountRequest = true

            if(!scheduled){
                val activity = ActivityProvider.activity
                if (activity != null) {
                    activity.runOnUiThread {
                        Handler().postDelayed({ flushStatusRequests() }, UPDATE_TRADABLE_AMOUNT_DELAY)
                    }
                } else {
                    Handler(Looper.getMainLooper()).postDelayed({ flushStatusRequests() }, UPDATE_TRADABLE_AMOUNT_DELAY)
                }
            }
        }

    }


        var nextUpdate = -1L

        /**
         * Snapshot of the order when it was enqueued; price and quantity are mutable so
         * processQueue can overwrite them with merged values. data needs at least six entries,
         * because data[5] is read.
         */
        class QueuedMessage(val action: Int, order: Order, private val data: Array<String>){
            val side = order.orderSide
            val type = order.requestType
            var price = order.tradePrice ?: order.price
            var quantity = order.currentStageQuantity
            val instrumentId = order.instrumentId
            val instrumentName = order.trimmedInstrumentName
            val hasCreditError = data[5].contains("cas_102")
            /**
             * Matches any occurrence of "con" in data[5], not only the "con_" prefix.
             */
            val hasContractError = data[5].contains("con")
            /**
             * Text before the first "|", or the whole of data[5] when no "|" occurs.
             */
            val message = data[5].split("|")[0]

            /**
             * For "x|con_42_y", splitting on "con_" gives "42_y" and then 42; a missing or
             * non-numeric part yields 0.
             */
            val contractNumber: Int get() = try{
                data[5].split("con_")[1].split("_")[0].toInt()
            } catch (e: Exception){
                0
            }
        }

        /**
         * Fetches assets on the IO dispatcher with the current TradingSettings, then clears the
         * flag so the next traded message can schedule another fetch.
         */
        private fun flushSendRequests(){
            if(updateAssetRequest) {
                nextUpdate = -1L
                AssetRepository().fetchAsset(TradingSettings.isHideZeroAssets(),TradingSettings.isCalcByLastPrice(),TradingSettings.isCalcByTotalShares()).runOn(CoroutineScope(Dispatchers.IO),null).addHandler(ErrorLogger("order"))
                updateAssetRequest = false
            }
        }
        private fun flushStatusRequests(){
            if(updateTradableAmountRequest){
                CustomerDetailsRepository().getDetails().addHandler(ErrorLogger("order")).runOn(CoroutineScope(Dispatchers.IO), null)
                updateTradableAmountRequest = false
            }
        }
        /**
         * requestType is 1-based into request_type_list and gets a leading space; 0 or negative
         * gives an empty label.
         */
        private fun getRequestTypeLabel(requestType:Int): String {
            return if (requestType > 0) " " + ActivityProvider.getStringArray2(R.array.request_type_list)[requestType-1] else ""
        }

        /**
         * null is ignored; adding the same runnable twice makes it run twice per notification.
         */
        fun addReceivePushListener(runnable: Runnable?) {
            if (runnable == null) return
            receivePushListeners.add(runnable)
        }

        fun removeReceivePushListener(runnable: Runnable?) {
            if (runnable == null) return
            receivePushListeners.remove(runnable)
        }


        private var receivePushListeners = arrayListOf<Runnable>()
        const val PUSH_MESSAGE_QUEUE_DELAY = 2000L
        const val UPDATE_TRADABLE_AMOUNT_DELAY = 2000L
        /**
         * Draft states are stored in decisionStatus.
         */
        const val STATE_LOCAL_DRAFT = 14
        const val STATE_SERVER_DRAFT = 15
        /**
         * A new AppSettings is built on each access.
         */
        val settings: AppSettings get() = AppSettings()
        /**
         * Picks the alert by action; count > 0 selects the multi-order string. The tap opens the
         * orders tab with filter 1 for request type 3 and 0 otherwise, 4 for errors, and 6 or 1
         * for completed or partial trades.
         */
        private fun showOrderMessage(orderMessage: QueuedMessage, count: Int, activity: Activity){
                if (orderMessage.action == RequestState.SAVED_IN_ASA && settings.isBrokerMessageShown()) {
                    val message = activity.getString(if(count > 0) R.string.multi_send_to_bourse else R.string.send_to_bourse, getRequestTypeLabel(orderMessage.type), orderMessage.instrumentName)
                    AlertManager.showInfo(message,1500) { navigateToOrders(activity, if (orderMessage.type == 3) 1 else 0) }
                } else if (orderMessage.action == RequestState.ACCEPTED_BY_BOURSE) {
                if (settings.isBourseMessageShown()) {
                    AlertManager.showSuccess(activity.getString(if(count > 0) R.string.multi_accepted_by_bourse else R.string.accepted_by_bourse, getRequestTypeLabel(orderMessage.type), orderMessage.instrumentName),1500){ navigateToOrders(activity, if (orderMessage.type == 3) 1 else 0) }
                }
            } else if (orderMessage.action == RequestState.REJECTED_BY_ERROR) {
                if(count > 0){
                    AlertManager.showError(ActivityProvider.getStringWithArg(R.string.multi_order_error, "$count"),3000){ navigateToOrders(activity, 4) }

                } else{
                    AlertManager.showError(orderMessage.message.replace("\"", ""),3000){ navigateToOrders(activity, 4) }
                }
            } else if (orderMessage.action == RequestState.TRADED || orderMessage.action == RequestState.COMPLETED) {
                if (settings.isTradeMessageShown()) {
                    (activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)?.vibrate(500)
                    // Side 1 is buy; any other value is labelled sell.
                    val type = if (orderMessage.side == 1) ActivityProvider.getString4(R.string.buy) else ActivityProvider.getString4(R.string.sell)
                    val message =
                        when(orderMessage.action){
                            RequestState.TRADED->{
                                // The price here is the weighted average when processQueue merged
                                // the group.
                                activity.getString(
                                    R.string.part_of_the_order,
                                    type,
                                    orderMessage.quantity.toString(),
                                    orderMessage.instrumentName,
                                    orderMessage.price.toString()
                                )
                            }
                            RequestState.COMPLETED->{
                                activity.getString(
                                    R.string.total_order,
                                    type,
                                    orderMessage.quantity.toString(),
                                    orderMessage.instrumentName
                                )
                            }
                            else->{
                                activity.getString(
                                    R.string.many_of_the_order,
                                    type,
                                    orderMessage.instrumentName,
                                    orderMessage.price.toString(),
                                    orderMessage.quantity.toString()
                                )
                            }
                        }
                    AlertManager.showInfo(message,3000){ navigateToOrders(activity, if(orderMessage.action == RequestState.COMPLETED)6 else 1) }
                }
            }
        }

        /**
         * Adds a 1000 ms delay on top of the queue delay; it is called from runOnUiThread, so
         * Handler() uses the main looper.
         */
        private fun postShowOrderMessage(orderMessage: QueuedMessage, count: Int, activity: Activity){
            Handler().postDelayed({
                showOrderMessage(orderMessage, count, activity)
            }, 1000)
        }

        /**
         * Reopens HomePage with CLEAR_TOP on tab 2, passing the filter as an extra.
         */
        private fun navigateToOrders(activity: Activity, filter: Int) {
            activity.startActivity(
                Intent(activity, HomePage::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtras(bundleOf("tabNumber" to 2, "filter" to filter))
            )
        }
    }

    /**
     * With id empty the template yields the decision id alone, e.g. decisionId 123 gives "123".
     */
    val orderKey:String get() = if(id.isNotEmpty())id else "$decisionId$id"

    /**
     * The pushed branch needs requestState of at least 1, because it indexes requestState - 1.
     */
    fun getStateText(isPushed:Boolean): String{
        return if(isPushed) {
            ActivityProvider.getStringArray2(R.array.order_state_list)[requestState - 1]
        } else{
            sentToBourse?.let { if(it)ActivityProvider.getStringArray2(R.array.order_status_list_detailed)[2]  else ActivityProvider.getStringArray2(R.array.order_status_list_detailed)[1]} ?: ActivityProvider.getStringArray2(R.array.order_status_list_detailed)[decisionStatus]
        }

    }

    /**
     * Child orders for other request ids under the same decision id, fed by
     * updateInProgressRequests.
     */
    private var inProgressRequests = arrayListOf<Order>()
    /**
     * Status values 0, 3 and 4 count as pending.
     */
    val isPending:Boolean get() = arrayListOf(0,3,4).contains(decisionStatus)
    val isBuy:Boolean get() = orderSide == 1
    val isClosed:Boolean get() = arrayListOf(7,6,8,10,11,12).contains(decisionStatus)
    val isDraft:Boolean get() = (isLocalDraft || isServerDraft)
    val isLocalDraft:Boolean get() = decisionStatus == STATE_LOCAL_DRAFT
    val isServerDraft:Boolean get() = decisionStatus == STATE_SERVER_DRAFT

    /**
     * Strips only trailing spaces: "ABC  " becomes "ABC", and a name made only of spaces becomes
     * "".
     */
    val trimmedInstrumentName: String get() {
        for (i in instrumentName.indices.reversed()){
            if(instrumentName[i] != ' ') return instrumentName.substring(0,i+1)
        }
        return ""
    }

    /**
     * Message layout: [1] raw state, [2] decision id, [3] request id (may be empty), [4] quantity
     * traded in this stage, [5] details, price or error text. Returns false only when the decision
     * id does not match.
     */
    fun applyMessage(message: Array<String>):Boolean{
        val state = message[1].toInt()
        val decision = message[2].toLong()
        if(decisionId == 0L) decisionId = decision
        // After the first message sets decisionId, messages for other decisions are rejected with
        // no side effects.
        if(decisionId != decision) return false
        val request = if(message[3].isNotEmpty()) message[3].toLong() else 0L
        if(requestId == 0L) requestId = request

        // The same request updates this order; any other request id is routed to the child orders.
        if(requestId == request){
            requestState = RequestState.mapState(state)
            // State 2 messages carry the full order description in message[5].
            if(state != 2){
                if(message[4].isNotEmpty()){
                    // With tradedQuantity 30, remainingQuantity 70 and message[4] = "20", this
                    // leaves traded 50, remaining 50 and a stage quantity of 20.
                    tradedQuantity += message[4].toInt()
                    remainingQuantity -= message[4].toInt()
                    currentStageTradedQuantity = message[4].toLong()
                }
                tradePrice = if(state == 7 || state == 8) message[5].toLongOrNull() else null
            } else {
                parseOrderDetails(message[5])
            }
            // Enqueued with the raw state, so QueuedMessage.action compares against raw numbers as
            // well.
            enqueueMessage(state,this,message)

        } else {
            updateInProgressRequests(message)
        }

        updateTime = DateUtils.currentMillis()
        // Rejected orders leave the live cache only once a request id is known; completed and
        // eliminated orders always leave it.
        if((requestState == RequestState.REJECTED_BY_ERROR && requestId != 0L) || requestState == RequestState.COMPLETED || requestState == RequestState.ELIMINATED_BY_BOURSE)
            OrderRepository.getLiveOrdersCache().remove(this)

        // Uses the raw state, even when the message went to a child request.
        notifyStateChange(state)

        notifyListeners()
        return true
    }

    /**
     * Each child is offered the message. If none accepts it and the state is 2 or 6, a Gson copy
     * with both ids zeroed adopts the message's ids and becomes a new child.
     */
    private fun updateInProgressRequests(message: Array<String>){
        var found: Order? = null
        for (request in inProgressRequests) {
            if (request.applyMessage(message)) found = request
        }
        if (found == null && (message[1].toInt() == RequestState.SAVED_IN_ASA || message[1].toInt() == RequestState.REJECTED_BY_ERROR)){
            val newOrder = Gson().fromJson(Gson().toJson(this).toString(), Order::class.java)
            newOrder.requestId = 0L
            newOrder.decisionId = 0L
            if(newOrder.applyMessage(message)){
                inProgressRequests.add(newOrder)
            }
        }
        // A child accepted by the bourse marks this order eliminated for request types 2 and 3,
        // and type 2 also upserts the child; a traded or completed child passes its state up to
        // this order.
        inProgressRequests.forEach {
            if (it.requestState == RequestState.ACCEPTED_BY_BOURSE) {
                if (it.requestType  == 2) {
                    OrderRepository.upsertOrder(it)
                    requestState = RequestState.ELIMINATED_BY_BOURSE
                }
                if (it.requestType  == 3) {
                    requestState = RequestState.ELIMINATED_BY_BOURSE
                }
            }
            if (it.requestState == RequestState.TRADED || it.requestState == RequestState.COMPLETED) {
                requestState = it.requestState
            }
        }
        // Only children whose decisionStatus is 0, 3 or 4 are kept.
        inProgressRequests = inProgressRequests.filter{ it.isPending } as ArrayList<Order>
    }


    /**
     * Trades refresh both assets and customer details; acceptance refreshes only the details.
     */
    private fun notifyStateChange(state: Int) {
        if (state == RequestState.TRADED || state == RequestState.COMPLETED) scheduleSendNotification()
        if (state == RequestState.ACCEPTED_BY_BOURSE || state == RequestState.TRADED || state == RequestState.COMPLETED) scheduleAcceptNotification()
    }

    /**
     * Splits on "|" and reads fields 1 to 11, so at least 12 parts are needed; empty fields keep
     * their current values. A new quantity resets traded to 0 and remaining to the full quantity.
     */
    fun parseOrderDetails(details: String) {
        val parts:List<String> = details.split("|")
        if(parts[1].isNotEmpty()) requestType = parts[1].toInt()
        if(parts[2].isNotEmpty()) instrumentId = parts[2].toInt()
        if(parts[3].isNotEmpty()) instrumentName = parts[3]
        if(parts[4].isNotEmpty()) orderSide = parts[4].toInt()
        if(parts[5].isNotEmpty()) { quantity = parts[5].toLong();tradedQuantity = 0L;remainingQuantity = quantity }
        if(parts[6].isNotEmpty()) disclosedQuantity = parts[6].toLong()
        if(parts[7].isNotEmpty()) price = parts[7].toLong()
        if(parts[8].isNotEmpty()) validityType = parts[8].toInt()

        if(parts[9].isNotEmpty()) expirationDate = parts[9]
        if(parts[10].isNotEmpty()) bankAccountId = parts[10].toInt()
        if(parts[11].isNotEmpty()) {
            // The first 10 characters must parse as a date, which is converted to a padded Jalali
            // date; the text from index 11 on is appended as the time.
            val calendar = DateUtils.parseDate(parts[11].substring(0,10))!!
            creationDate = DateUtils.formatPersianDatePadded(DateUtils.convertToJalali(calendar)) + " " + parts[11].substring(11)
        }
    }

    // reflective field lookup; null when the field does not exist
    override fun getValue(name: String): Any?{
        // Reads the raw backing field, so for orderSide it returns null when only side is set,
        // because the getter's fallback is bypassed.
        return try{
            this.javaClass.getDeclaredField(name).get(this)
        }catch (ex:Exception){
            null
        }
    }

    object RequestState{
        const val SAVED_IN_ASA = 2
        const val SENDING_TO_BOURSE = 3
        const val SENT_TO_BOURSE = 4
        const val ACCEPTED_BY_BOURSE = 5
        const val REJECTED_BY_ERROR = 6
        const val TRADED = 7
        const val COMPLETED = 8
        const val ELIMINATED_BY_BOURSE = 9

        /**
         * States 2 to 8 map to themselves; any other value, such as 1 or 9, maps to
         * ELIMINATED_BY_BOURSE.
         */
        fun mapState(state: Int): Int {
            return when (state) {
                2 -> SAVED_IN_ASA
                3 -> SENDING_TO_BOURSE
                4 -> SENT_TO_BOURSE
                5 -> ACCEPTED_BY_BOURSE
                6 -> REJECTED_BY_ERROR
                7 -> TRADED
                8 -> COMPLETED
                else -> ELIMINATED_BY_BOURSE
            }
        }
    }
}
