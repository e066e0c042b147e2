/*
 * Keeps one SignalR push connection and a mode value that listeners watch, and sends each incoming
 * message by its type to the order, notification, depth, VelbeVex or instrument handlers.
 * reconnectIfIdle moves mode from 1 to 2 and calls connect, which tries pusher URLs by index until
 * one yields a client. That client's state listener sets mode 0 on CONNECTED; on DISCONNECTED it
 * closes the client and then retries, restarts or stops. Subscription and status requests go out
 * only while the client reports connected and has an id, and each is resent at most once, one
 * second later, from onResult.
 */
package app.order2

import android.os.Handler
import app.data.instrument.InstrumentRepository
import app.data.repository.CustomerRepository
import app.data.repository.ErrorLogger
import app.data.repository.ServerTimeRepository
import app.dto.PusherMarketDepthQuery
import app.dto.PusherQuery
import app.dto.PusherTypeQuery
import app.dto.StockInfo
import app.media.DateUtils
import app.media.LogExporter
import velbevex.VelbeVexRepository
import app.network.SignalRClient
import notification.repository.InstanceNotificationRepository
import app.order.OrderRepository
import app.order3.Order
import v5.PusherRepository
import com.google.gson.Gson
import app.ui.AnalyticsLogger
import com.microsoft.signalr.HubConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object PushManager {

    /**
     * Non-null from the moment connect builds a client until closeConnection; connect returns
     * early while it is set, so it never replaces a live client.
     */
    var connection: SignalRClient? = null
        private set
    /**
     * Index into the pusher URL list, advanced on every DISCONNECTED and wrapped to 0 at the list
     * size, e.g. with 3 URLs it goes 0, 1, 2, 0.
     */
    private var reconnectIndex = 0

    /**
     * Receives the raw payload of type 7 messages; while null those messages are dropped.
     */
    var depthCallback: ((Array<String>) -> Unit)? = null

    /**
     * 0 after CONNECTED, 2 while reconnectIfIdle is connecting, 1 when idle, disconnected or out
     * of time; starting at 1 lets the first reconnectIfIdle proceed.
     */
    var mode = 1
        private set

    /**
     * Time of the first DISCONNECTED since the last CONNECTED, or -1 when there is none; compared
     * against 15000 ms to judge a long outage.
     */
    private var lastConnectTime = -1L

    interface ModeListener {
        fun onModeChanged(mode: Int, isOffline: Boolean)
    }

    /**
     * Plain list, so a listener added twice is notified twice and needs two removals.
     */
    private val listeners = arrayListOf<ModeListener>()

    fun addListener(listener: ModeListener?) {
        listener ?: return
        listeners.add(listener)
    }

    fun removeListener(listener: ModeListener?) {
        listener ?: return
        listeners.remove(listener)
    }

    private fun notifyListeners(mode: Int) {
        // With lastConnectTime at -1 the difference is the current time plus one, so isOffline is
        // true in that state as well as after a drop longer than 15 seconds.
        listeners.forEach { it.onModeChanged(mode, DateUtils.currentMillis() - lastConnectTime > 15000) }
    }

    private fun updateMode(mode: Int) {
        // Repeating the current mode is a no-op, so logs and listeners fire only on real changes.
        if (PushManager.mode == mode) {
            return
        }

        LogExporter.debugToFile("order", listOf(connection?.getConnectionId().toString(), mode.toString()))
        LogExporter.debugToFile("instrument", listOf(connection?.getConnectionId().toString(), mode.toString()))

        PushManager.mode = mode
        notifyListeners(mode)
    }

    /**
     * Only starts from mode 1, so calls while connecting or connected are ignored; the 15-second
     * window in connect is measured from this call.
     */
    fun reconnectIfIdle() {
        if (mode != 1) {
            return
        }
        updateMode(2)
        connect(DateUtils.currentMillis(), reconnectIndex)
    }

    fun disconnect() {
        closeConnection()
        updateMode(1)
    }

    /**
     * Clearing the field is what lets a later connect build a new client.
     */
    private fun closeConnection() {
        connection?.disconnect()
        connection = null
    }

    /**
     * Sends one register/unregister pair for market depth; when not connected the request is
     * dropped, with no retry.
     */
    fun updateIsins(registerIsin: String, unregisterIsin: String) {
        val connectionId = connection?.getConnectionId()
        if (connection?.isConnected() == true && connectionId != null) {
            PusherRepository()
                .registerMarketDepthPusher(
                    PusherMarketDepthQuery(
                        connection!!.maxRetries,
                        connectionId,
                        registerIsin,
                        unregisterIsin
                    )
                )
                .runOn(CoroutineScope(Dispatchers.IO), null)
                .addHandler(ErrorLogger("pushManager"))
                .onSuccess {
                }
        }
    }

    /**
     * Called after a reconnect that follows more than 15 seconds offline; the response is not read
     * here.
     */
    private fun	registerPush(){
        ServerTimeRepository.
                createRequest().
                addHandler(ErrorLogger("pushManager")).
                runOn(CoroutineScope(Dispatchers.Main), null)
        return
    }

    /**
     * Sends the instrument only in the unregister list, with the combined prices and bid/ask
     * method.
     */
    fun	unsubscribeInstrument(from: String, instrument: StockInfo){
        val subButtons = ArrayList<StockInfo>()

        val subs = arrayListOf(instrument)
        subscribeDiff(from, true, true, subButtons, subs)
        return
    }

    /**
     * The active stock is registered and the lease stock unregistered, each only with a non-empty
     * isin; if both share an isin, subscribeDiff keeps it subscribed.
     */
    fun	subscribe(from: String, activeStock: StockInfo?, leaseStock: StockInfo?){
        val subButtons = ArrayList<StockInfo>()
        activeStock?.let {
            if (activeStock.isin.isNotEmpty()) {
                subButtons.add(activeStock)
            }
        }

        val subs = ArrayList<StockInfo>()
        leaseStock?.let {
            if (leaseStock.isin.isNotEmpty()) {
                subs.add(leaseStock)
            }
        }

        subscribeDiff(from, true, true, subButtons, subs)
    }

    fun subscribeDiff(
        from: String,
        prices: Boolean,
        bidAsk: Boolean,
        registerList: ArrayList<StockInfo>,
        unregisterList: ArrayList<StockInfo>
    ) {
        // Instruments registered again in the same call are not unregistered
        val subRemoveBa = ArrayList<StockInfo>()
        // Example: register [A], unregister [A, B] gives subRemoveBa [B].
        unregisterList.forEach { subGrid ->
            if (registerList.none { it.isin == subGrid.isin }) {
                subRemoveBa.add(subGrid)
            }
        }
        // The flags pick the server method; with both false nothing is sent.
        if (prices && bidAsk) {
            sendSubscription(from, "instrumentNewPush", 0, registerList, subRemoveBa)
        } else if (prices) {
            sendSubscription(from, "instrumentPricesNewPush", 0, registerList, subRemoveBa)
        } else if (bidAsk) {
            sendSubscription(from, "instrumentBidAskNewPush", 0, registerList, subRemoveBa)
        }
    }

    private fun sendSubscription(
        from: String,
        method: String,
        rep: Int,
        subButtons: ArrayList<StockInfo>,
        subRemoveBa: ArrayList<StockInfo>
    ) {
        // rep 0 is the first send and rep 1 the only retry; a request with nothing to add or
        // remove is never sent.
        if (rep >= 2 || subButtons.isEmpty() && subRemoveBa.isEmpty()) {
            return
        }
        // A local copy allows the smart cast and keeps a concurrent closeConnection from changing
        // the client mid-call.
        val connection = connection
        val connectionId = connection?.getConnectionId()

        if (connection != null && connection.isConnected() && connectionId != null) {
            PusherRepository()
                .registerInstrumentsPusher(
                    method, PusherTypeQuery(
                        connection.maxRetries,
                        subButtons.joinToString(",") { it.isin },
                        subRemoveBa.joinToString(",") { it.isin },
                        connectionId
                    )
                )
                .runOn(CoroutineScope(Dispatchers.IO), null)
                .addHandler(ErrorLogger(from))
                .onSuccess {
                    LogExporter.debugToFile("order", listOf("true", Gson().toJson(it).toString()))
                }
                .onResult {
                    // The retry reuses both lists with rep + 1, so a third call stops at the rep
                    // check.
                    Handler().postDelayed(
                        {
                            sendSubscription(from, method, rep + 1, subButtons, subRemoveBa)
                        },
                        1000
                    )
                    LogExporter.debugToFile("order", listOf("false", it.body))
                }
                .onFinished {
                    // Logs the isins of both lists together.
                    LogExporter.debug("order", (subButtons + subRemoveBa).joinToString(",") { it.isin })
                }
        }
    }

    /**
     * Registers the user pusher with fixed flags on each CONNECTED; tryNum limits it to one
     * resend, like rep in sendSubscription.
     */
    private fun sendStatus(tryNum: Int = 0) {
        val connection = connection ?: return
        val connectionId = connection.getConnectionId()
        if (connection.isConnected() && connectionId != null && tryNum < 2) {
            PusherRepository()
                .registerUserPusher(
                    PusherQuery(
                        connection.maxRetries,
                        connectionId,
                        "false",
                        "true",
                        "false",
                        "true",
                        "true"
                    )
                )
                .runOn(CoroutineScope(Dispatchers.IO), null)
                .addHandler(ErrorLogger("pushManager"))
                .onResult {
                    Handler().postDelayed({ sendStatus(tryNum + 1) }, 1000)
                }
        }
    }

    /**
     * Blocks the calling thread; an interrupt just ends the wait early.
     */
    private fun sleep(sec: Int) {
        try {
            Thread.sleep((sec * 1000).toLong())
        } catch (_: InterruptedException) {
        }
    }

    /**
     * connectFrom stays fixed across retries so the time limit covers the whole attempt, while
     * reconnectNumber picks the URL.
     */
    private fun connect(connectFrom: Long, reconnectNumber: Int) {
        if (connection != null) {
            return
        }
        // Stop trying once 15 seconds have passed since the first attempt
        if (DateUtils.currentMillis() - connectFrom > 15000) {
            // Mode 1 lets a later reconnectIfIdle start over.
            updateMode(1)
            return
        }
        // No URLs means no attempt at all.
        if (CustomerRepository.getBaseData()?.newPusherUrls.isNullOrEmpty()) {
            updateMode(1)
            return
        }
        CustomerRepository
            .getBaseData()
            ?.takeIf { it.newPusherUrls.isNotEmpty() }
            ?.let { baseData ->
                val url = CustomerRepository.getPusherUrl(reconnectNumber)
                // Tries the next index; the recursion stops when a URL is found or the 15-second
                // check fires.
                if (url == null) {
                    connect(connectFrom, reconnectNumber + 1)
                    return
                }

                val stateListener: SignalRClient.StateListener =
                    object : SignalRClient.StateListener {

                        override fun onStateChanged(
                            oldState: HubConnectionState?,
                            newState: HubConnectionState?
                        ) {
                            LogExporter.debugToFile("order", listOf(oldState.toString(), newState.toString()))
                            AnalyticsLogger.logPushState(
                                oldState.toString(),
                                newState.toString()
                            )
                            if (newState == HubConnectionState.CONNECTED) {
                                updateMode(0)
                                sendStatus()

                                // Example: dropped at t and reconnected at t + 20000 calls
                                // registerPush; a first connect with lastConnectTime at -1 also
                                // does.
                                if (DateUtils.currentMillis() - lastConnectTime > 15000) {
                                    registerPush()
                                }
                                // Reset so the next outage is timed from its own first drop.
                                lastConnectTime = -1
                            }
                            if (newState == HubConnectionState.DISCONNECTED) {
                                reconnectIndex++
                                if (reconnectIndex >= baseData.newPusherUrls.size) {
                                    reconnectIndex = 0
                                }
                                closeConnection()
                                // Only the first drop since the last CONNECTED is recorded, so
                                // repeated failures do not restart the outage clock.
                                if (lastConnectTime == -1L) {
                                    lastConnectTime = DateUtils.currentMillis()
                                }
                                // From 0, reconnectIfIdle opens a fresh 15-second window at the
                                // next URL; from 2, it waits 1 second and retries inside the
                                // original window; from 1, as after disconnect, nothing
                                // reconnects.
                                when (mode) {
                                    0 -> {
                                        updateMode(1)
                                        reconnectIfIdle()
                                    }
                                    2 -> {
                                        sleep(1)
                                        connect(connectFrom, reconnectIndex)
                                    }
                                }
                            }
                        }
                    }

                // The field is set before connect() so state callbacks raised during connecting
                // see this client.
                SignalRClient(url, createMessageHandler(), stateListener)
                    .also { connection = it }
                    .connect()
            }
    }

    fun handleOrderUpdate(data: Array<String>){
        var applied = false
        // Every cached order gets the message, and applied stays true if any of them accepted it.
        OrderRepository.getLiveOrdersCache().forEach { applied = applied or it.applyMessage(data) }
        if (!applied){
            // data[1] holds the request state and must parse as an integer. An unmatched message
            // makes a new Order only for SAVED_IN_ASA or REJECTED_BY_ERROR, and only SAVED_IN_ASA
            // orders join the cache.
            if (data[1].toInt() == Order.RequestState.SAVED_IN_ASA || data[1].toInt() == Order.RequestState.REJECTED_BY_ERROR) {
                val order = Order()
                applied = applied or order.applyMessage(data)
                if (applied){
                    if (data[1].toInt() == Order.RequestState.SAVED_IN_ASA) {
                        OrderRepository.getLiveOrdersCache().add(order)
                    }
                }
            }
        }
    }

    /**
     * Types 100, 120, 7 and 130 have their own handlers, and every other type goes to
     * InstrumentRepository with its type number.
     */
    private fun createMessageHandler(): SignalRClient.MessageCallback {
        return object : SignalRClient.MessageCallback {
            override fun onMessage(messageType: Int, response: Array<String>) {
                when (messageType) {
                    100 -> {

                        // Prefixes the connection id so log entries can be matched to a
                        // connection.
                        LogExporter.debugToFile("order", listOf(connection?.getConnectionId().toString()) + response.toList())

                        handleOrderUpdate(response)
                    }
                    120 -> {
                        InstanceNotificationRepository.parseMessage(response)
                    }
                    7 -> {
                        depthCallback?.invoke(response)
                    }
                    130 -> {
                        VelbeVexRepository.activateMessages(response)
                    }
                    else -> {

                        LogExporter.debugToFile("instrument", listOf(connection?.getConnectionId().toString()) + response.toList())
                        InstrumentRepository.update(messageType, response)
                    }
                }
            }
        }
    }
}
