/*
 * Shows the connection state and order-sending progress in a banner inflated from
 * layout_connection and added as a child. ConnectionManager changes are posted to the UI thread
 * and passed to applyState, which makes one panel visible for each of states 0 to 5 and records
 * the state in lastState, while OrderSendManager changes drive updateOrdersView. Both listeners
 * are registered at the end of the constructor and removed in onDetachedFromWindow. While
 * lastState is 0, a Handler loop calls the reload listener with false every
 * RECEIVE_DATA_TIMEOUT_MINUTES, and setReceivingState, restoreConnectedState and showReceiveError
 * move the banner into and out of the receiving state 4.
 */
package com.cylaren.trader.controller.helper

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cylaren.asatrader.R

import core.base.app.AppState

import main.app.base.data.source.manager.ConnectionManager
import main.app.base.data.source.manager.OrderSendManager

import shared.base.ui.util.Utils

class ConnectionLayout : LinearLayout {
    private lateinit var view: View

    /**
     * Written only by applyState; the value 4 marks the receiving phase that the other methods
     * check for.
     */
    var lastState = 0
        private set
    /**
     * Set on detach so the polling loop stops rescheduling itself.
     */
    private var detached = false

    private var reloadListener: ((needToReload: Boolean) -> Unit)? = null
    var stateChangeListener: ((state: Int) -> Unit)? = null

    private var connectionStateListener: ConnectionManager.StateListener? = null
    private var orderSendListener: OrderSendManager.Listener? = null

    /**
     * Falls back to AppState.activity when the view was created with a context that is not an
     * activity.
     */
    private val activity: Activity
        get() = if (context is Activity) context as Activity else AppState.activity

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_connection, null)
        view.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        // Shows the current state right away instead of waiting for the first change notification.
        applyState(view, ConnectionManager.state)

        connectionStateListener = object : ConnectionManager.StateListener {
            override fun OnConnectionStateChanged(state: Int) {
                activity.runOnUiThread { applyState(view, state) }
            }
        }

        // An empty click listener still makes the panel clickable, so taps on it are consumed
        // there instead of passing up to its parents.
        view.findViewById<LinearLayout>(R.id.ordersLayout).setOnClickListener { }

        view.findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            OrderSendManager.clearAll()
        }

        orderSendListener = object : OrderSendManager.Listener {
            override fun OnOrderSendStateChanged() {
                updateOrdersView(view)
            }
        }

        view.findViewById<LinearLayout>(R.id.disconnectedLayout).setOnClickListener { activity.restartApp() }
        // Tapping the error panel enters the receiving state and asks the listener for a reload.
        view.findViewById<LinearLayout>(R.id.receiveErrorLayout).setOnClickListener { setReceivingState(true) }

        updateOrdersView(view)
        addView(view)

        // Handler() binds to the looper of the constructing thread, and post runs the first check
        // only after the current message, so a reload listener set in the same pass as
        // construction is already in place.
        val handler = Handler()
        handler.post(object : Runnable {
            override fun run() {
                if (detached) return

                // Reschedules only while the state is 0; the first run that finds any other state
                // ends the loop for good, and nothing here restarts it. With a timeout of 5
                // minutes the delay is 300000 ms.
                if (lastState == 0) {
                    if (reloadListener != null)
                        reloadListener!!(false)

                    handler.postDelayed(this, (Utils.RECEIVE_DATA_TIMEOUT_MINUTES * 1000 * 60).toLong())
                }
            }
        })

        connectionStateListener?.let { ConnectionManager.listeners.add(it) }
        orderSendListener?.let { OrderSendManager.listeners.add(it) }
    }

    /**
     * Colours follow applyState's states: 0 and 4 positive, 1 and 5 negative, 2 and 3 secondary,
     * anything else colorPrimary.
     */
    fun getStateColor(state: Int): Int {
        val color = when (state) {
            0 -> R.color.positiveColor
            1 -> R.color.negativeColor
            2, 3 -> R.color.secondaryNaturalColor
            4 -> R.color.positiveColor
            5 -> R.color.negativeColor
            else -> R.color.colorPrimary
        }
        return ContextCompat.getColor(context, color)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detached = true
        connectionStateListener?.let { ConnectionManager.listeners.remove(it) }
        orderSendListener?.let { OrderSendManager.listeners.remove(it) }
    }

    fun updateOrdersView(view: View) {
        // Hiding the panel for an empty list also means the progress division below never divides
        // by zero.
        if (OrderSendManager.orders.isEmpty()) {
            view.findViewById<LinearLayout>(R.id.ordersLayout).visibility = GONE
        } else {
            view.findViewById<LinearLayout>(R.id.ordersLayout).visibility = VISIBLE
            view.findViewById<LinearLayout>(R.id.ordersLayout).findViewById<ProgressBar>(R.id.progressBar).progressDrawable.setColorFilter(
                Color.WHITE, PorterDuff.Mode.SRC_IN)

            if (OrderSendManager.isSending()) {
                view.findViewById<ImageView>(R.id.closeButton).visibility = GONE
                view.findViewById<LinearLayout>(R.id.ordersLayout).findViewById<ProgressBar>(R.id.progressBar).visibility = VISIBLE
                view.findViewById<TextView>(R.id.ordersStatusTextView).text =
                    AppState.context?.getString(R.string.send_order_in_progress) ?: ""
                // Percentage of orders with status 1 or 2, multiplied before the integer division:
                // 2 of 4 orders gives 2 * 100 / 4 = 50.
                view.findViewById<ProgressBar>(R.id.progressBar).progress = OrderSendManager.orders.filter {
                    it.status == 1 || it.status == 2
                }.size * 100 / OrderSendManager.orders.size
            } else {
                view.findViewById<ImageView>(R.id.closeButton).visibility = VISIBLE
                view.findViewById<LinearLayout>(R.id.ordersLayout).findViewById<ProgressBar>(R.id.progressBar).visibility = GONE
                val sent = OrderSendManager.orders.filter { it.status == 2 }.size
                val sending = OrderSendManager.orders.filter { it.status == 1 }.size

                // sent counts status 2 and sending counts status 1; when both are 0, no branch
                // runs and the previous text stays.
                if (sent > 0 && sending > 0) {
                    view.findViewById<TextView>(R.id.ordersStatusTextView).text =
                        AppState.context?.getString(R.string.send_order_completed, sent.toString(), sending.toString()) ?: ""
                } else if (sent > 0 && sending == 0) {
                    view.findViewById<TextView>(R.id.ordersStatusTextView).text =
                        AppState.context?.getString(R.string.send_order_completed_error, sent.toString()) ?: ""
                } else if (sent == 0 && sending > 0) {
                    view.findViewById<TextView>(R.id.ordersStatusTextView).text =
                        AppState.context?.getString(R.string.send_order_completed_sent, sending.toString()) ?: ""
                }
            }
        }
    }

    fun applyState(view: View, position: Int) {
        // Every panel is hidden first so that at most one is visible; an unknown state leaves all
        // of them hidden but is still recorded and reported.
        view.findViewById<TextView>(R.id.connectedLayout).visibility = GONE
        view.findViewById<TextView>(R.id.receivingLayout).visibility = GONE
        view.findViewById<TextView>(R.id.reconnectingLayout).visibility = GONE
        view.findViewById<LinearLayout>(R.id.disconnectedLayout).visibility = GONE
        view.findViewById<LinearLayout>(R.id.receiveErrorLayout).visibility = GONE

        when (position) {
            0 -> {
                view.findViewById<TextView>(R.id.connectedLayout).visibility = VISIBLE
            }

            1 -> { //not connected
                view.findViewById<LinearLayout>(R.id.disconnectedLayout).visibility = VISIBLE
            }

            2, 3 -> { //connecting
                view.findViewById<TextView>(R.id.reconnectingLayout).visibility = VISIBLE
            }

            4 -> { //refreshing data
                view.findViewById<TextView>(R.id.receivingLayout).visibility = VISIBLE
            }

            5 -> { //error
                view.findViewById<LinearLayout>(R.id.receiveErrorLayout).visibility = VISIBLE
            }
        }

        // lastState changes before the listener runs, so a listener that reads it sees the new
        // value.
        lastState = position
        stateChangeListener?.invoke(position)
    }

    fun setOnReloadRequestListener(listener: (needToReload: Boolean) -> Unit) {
        reloadListener = listener
    }

    fun restoreConnectedState() {
        // Acts only during a receiving phase; any other state, such as a disconnect that arrived
        // meanwhile, is left as it is.
        if (lastState == 4)
            applyState(view, 0)
    }

    fun showReceiveError() {
        if (lastState == 4)
            applyState(view, 5)
    }

    fun setReceivingState(needToReload: Boolean) {
        // Entering state 4 also makes the polling loop stop the next time it runs.
        applyState(view, 4)

        if (reloadListener != null) {
            reloadListener!!(needToReload)
        }

        // Without a reload there is nothing to wait for, so the banner returns straight to
        // connected; with one, it stays in state 4 until restoreConnectedState or showReceiveError
        // is called.
        if (!needToReload) {
            restoreConnectedState()
        }
    }
}
