/*
 * Wraps a SignalR hub connection for one push address. Messages for hub method "m" are split into
 * a numeric code and text sections, then handed to the message callback. The state listener hears
 * of each state change. The constructor builds the connection, and `connect` must then be called
 * to start it. `updateState` keeps the last reported state so that each notification can carry
 * both the old and the new state.
 */
package app.network

import androidx.core.text.parseAsHtml

import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState

import app.dto.PusherAddress

import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.disposables.Disposable

class SignalRClient(
        pusherAddress: PusherAddress,
        messageReceivedCallback: MessageCallback,
        stateListener: StateListener?,
) {
    private var connection: HubConnection? = null
    private var connectionState = HubConnectionState.DISCONNECTED

    val maxRetries = pusherAddress.pusherId

    private var url = pusherAddress.url
    private var stateListener = stateListener
    private var messageCallback = messageReceivedCallback

    init {
        createConnection()
    }

    /**
     * The close cause (null for a close without an error) is ignored; only the listener is told the
     * new state.
     */
    private fun handleClosed(e: Exception?) {
        updateState()
    }

    private fun handleMessage(message: String?) {
        try {
            message?.let {
                messageCallback?.let { messageCallback ->
                    val sections = message.split("[,;]".toRegex()).toTypedArray()
                    var code = sections[0].toInt()
                    val m = it
                    var msgReceived = m
                    var response: Array<String>? = null
                    // Code 120 carries HTML between the first '<' and the last '>'; it is replaced by its plain text
                    if (code == 120 && m.contains('>')) {
                        // The start is the length of the text before the first '<', and the end is
                        // one past the last '>'. For example, "120,<b>Hi</b>;x" gives substring(4,
                        // 13) = "<b>Hi</b>", which becomes "120,Hi;x" and then ["120", "Hi", "x"].
                        val msg = m.substring(m.substringBefore('<').length, m.substringBeforeLast('>').length+1)
                        val html = msg.parseAsHtml().trim()
                        msgReceived = m.replace(msg, html.toString(), true)
                        response = msgReceived.split("[,;]".toRegex()).toTypedArray()
                    } else {
                        response = sections
                    }

                    messageCallback.onMessage(code, response)
                }
            }
        } catch (e: Exception) {
            // messages that cannot be parsed are ignored
        }
    }

    fun createConnection() {
        this.connection = HubConnectionBuilder.create(url).build()
        this.connection?.onClosed { e -> handleClosed(e) }
        // Every call rebuilds the connection and re-registers both handlers.
        this.connection?.on("m", { message: String? -> handleMessage(message) }, String::class.java)
        this.connectionState = HubConnectionState.DISCONNECTED
    }

    fun connect() {
        this.connection?.start()?.subscribe(object : CompletableObserver {
            override fun onSubscribe(d: Disposable) {
            }

            // The start result, whether success or error, is reported through the same state
            // update.
            override fun onComplete() {
                updateState()
            }

            override fun onError(e: Throwable) {
                updateState()
            }
        })
    }

    private fun updateState() {
        // The listener is told before the stored state is updated, so `oldState` is the value from
        // the previous update. Reversing the two lines would report the same state twice.
        stateListener?.onStateChanged(connectionState, connection?.connectionState)
        connectionState = connection?.connectionState ?: HubConnectionState.DISCONNECTED
    }

    fun getConnectionId(): String? {
        return connection?.connectionId
    }

    fun isConnected(): Boolean {
        return connection?.connectionState == HubConnectionState.CONNECTED
    }

    fun disconnect() {
        this.connection?.stop()
    }

    interface MessageCallback {
        fun onMessage(code: Int, messages: Array<String>)
    }

    interface StateListener {
        fun onStateChanged(
            oldState: HubConnectionState?,
            newState: HubConnectionState?
        )
    }
}
