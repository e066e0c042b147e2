/*
 * Inflates layout_connection as its child and keeps three parts of it current: a connection panel
 * chosen by the integer mode from PushManager (0 connected, 1 disconnected, 2 reconnecting), a
 * server-time clock refreshed every second, and an orders row showing progress or a summary from
 * OrderRequestManager. The bind methods create the listeners while the child is inflated, and they
 * are registered only afterwards, so they are not null when added. Manager callbacks move to the
 * UI thread through an activity's runOnUiThread. Detaching removes both listeners and stops the
 * clock loop.
 */
package com.cylaren.trader.controller.helper.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatCalendar
import com.cylaren.trader.controller.helper.extension.formatJalaliCalendar
import com.cylaren.trader.controller.home.HomePage
import app.media.ActivityProvider
import app.order3.OrderRequest
import app.context.ViewIds
import app.settings3.AppSettings
import app.data.repository.ServerTimeRepository
import app.order2.OrderRequestManager
import app.order2.PushManager
import util.ViewUtils

class ConnectionLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private lateinit var view : View
    /**
     * Set once on detach, after which the clock runnable stops posting itself again.
     */
    private var detached: Boolean = false
    var lastState: Int = 0
        private set
    private var reloadRequestListener: ((Boolean) -> Unit)? = null
    private var connectionListener : PushManager.ModeListener? = null
    private var ordersListener : OrderRequestManager.OrderRequestListener? = null
    var stateChangeListener: ((Int) -> Unit)? = null

    /**
     * Prefers the view's own context when it is an Activity and otherwise falls back to the
     * provider's current activity; if both are null, callback updates are dropped.
     */
    private fun getActivity(): Activity? = (context as? Activity) ?: ActivityProvider.activity
    private fun getSettingRepo() = AppSettings()

    init {
        initialize()
    }

    fun initialize(){
        // All four setup calls work on the inflated child before it is attached, and they fill
        // connectionListener and ordersListener, which the addListener calls below rely on.
        view = ViewUtils.inflate(context,R.layout.layout_connection)
            .apply {
                updateConnectionState(this, PushManager.mode)
                bindStateListener(this)
                bindListeners(this)
                bindDisconnectedClick(this)
                updateOrdersStatus(this)
            }

        addView(view)

        // Update date and time
        Handler().run {
            // The runnable posts itself again every 1000ms; the detached check runs after the
            // refresh, so one last refresh can still happen after detaching.
            post(object : Runnable {
                override fun run() {
                    refreshDateTime(view)
                    if (!detached)
                        postDelayed(this, 1000)
                }
            })
        }

        // Registration must come after the bind calls above, which create these listener objects.
        PushManager.addListener(connectionListener)
        OrderRequestManager.addListener(ordersListener)
    }

    /**
     * Inside with, isEmpty, hasPending, countDone, getSize, countFailed and countSent are all
     * called on OrderRequestManager.
     */
    private fun updateOrdersStatus(v: View) = with(OrderRequestManager) {
        if (isEmpty()) {
            // Hide the orders layout
            v.findViewById<LinearLayout>(ViewIds.ordersLayout).visibility = View.GONE
        } else {
            // Show the orders layout
            v.findViewById<LinearLayout>(ViewIds.ordersLayout).visibility = View.VISIBLE

            v.findViewById<LinearLayout>(ViewIds.ordersLayout)
                .findViewById<ProgressBar>(ViewIds.progressBar)
                .progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

            // While any order is pending, a progress bar and text replace the close button; once
            // none is pending, the button returns and a summary is shown.
            if (hasPending()) {
                // Hide the close button and show the progress
                v.findViewById<ImageView>(ViewIds.closeButton).visibility = View.GONE
                v.findViewById<LinearLayout>(ViewIds.ordersLayout)
                    .findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE

                // Show the in-progress status
                v.findViewById<TextView>(ViewIds.ordersStatusTextView).text =
                        ActivityProvider.getString4(R.string.send_order_in_progress)

                // Set the progress percent
                v.findViewById<ProgressBar>(ViewIds.progressBar)
                    .progress = (countDone() * 100) / getSize()

            } else {
                // Show the clear button and hide the progress
                v.findViewById<ImageView>(ViewIds.closeButton).visibility = View.VISIBLE
                v.findViewById<LinearLayout>(ViewIds.ordersLayout)
                    .findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE

                val countFailed = countFailed()
                val countSent = countSent()

                // If both counts are zero, no branch matches and the status text keeps whatever it
                // showed before.
                when {
                    countFailed > 0 && countSent > 0 ->
                        v.findViewById<TextView>(ViewIds.ordersStatusTextView).text =
                                ActivityProvider.getStringWithArgs(
                                    R.string.send_order_completed,
                                    countFailed.toString(), countSent.toString()
                                )
                    countFailed > 0 && countSent == 0 ->
                        v.findViewById<TextView>(ViewIds.ordersStatusTextView).text =
                                ActivityProvider.getStringWithArg(
                                    R.string.send_order_completed_error,
                                    countFailed.toString()
                                )
                    countFailed == 0 && countSent > 0 ->
                        v.findViewById<TextView>(ViewIds.ordersStatusTextView).text =
                                ActivityProvider.getStringWithArg(
                                    R.string.send_order_completed_sent,
                                    countSent.toString()
                                )
                }
            }
        }
    }

    private fun updateDateTime(v: View) {

        val serverTimeRepo = ServerTimeRepository
        // When getDelta returns Long.MAX_VALUE, the clock text is blanked instead of formatted.
        if (serverTimeRepo.getDelta() == Long.MAX_VALUE)
            v.findViewById<TextView>(ViewIds.dateTimeTextView).text = ""

        else {
            val timeCalendar1 = serverTimeRepo.getCurrentTime()
            // With the show-date setting on, a Jalali date is combined with the formatted time
            // through market_date_time; otherwise only formatCalendar is shown. A new AppSettings
            // is created for each tick.
            val dateString =
                if (getSettingRepo().isShowDateEnabled())
                    ActivityProvider.getStringWithArgs(
                        R.string.market_date_time,
                        timeCalendar1.formatJalaliCalendar(),
                        timeCalendar1.formatCalendar()
                    )
                else
                    timeCalendar1.formatCalendar()
            v.findViewById<TextView>(ViewIds.dateTimeTextView).text = dateString
        }
    }

    private fun bindListeners(v : View){
        v.findViewById<LinearLayout>(ViewIds.ordersLayout).setOnClickListener {
            // Taps are ignored while orders are still sending; otherwise finished orders are
            // cleared and HomePage opens with tabNumber 2 and filter 1, with CLEAR_TOP set.
            if (OrderRequestManager.hasPending()) return@setOnClickListener
            OrderRequestManager.clearIfIdle()

            val intent = Intent(ActivityProvider.activity, HomePage::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            ActivityProvider.activity
                ?.startActivity(intent.putExtras(bundleOf("tabNumber" to 2, "filter" to 1)))
        }
        v.findViewById<ImageView>(ViewIds.closeButton).setOnClickListener { OrderRequestManager.clearIfIdle() }

        ordersListener = object : OrderRequestManager.OrderRequestListener {
            override fun onOrderChanged(orderRequest: OrderRequest?) {
                // Order callbacks can come off the main thread, so the row is refreshed on the UI
                // thread.
                getActivity()?.runOnUiThread { updateOrdersStatus(v) }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detached = true
        PushManager.removeListener(connectionListener)
        OrderRequestManager.removeListener(ordersListener)
    }

    fun updateConnectionState(view: View, state: Int) {
        // All three panels are hidden first so at most one ends up visible; a state other than 0,
        // 1 or 2 leaves all three hidden.
        view.apply {
            // Clear state visibility
            findViewById<LinearLayout>(ViewIds.connectedLayout).visibility = View.GONE
            findViewById<TextView>(ViewIds.reconnectingLayout).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.disconnectedLayout).visibility = View.GONE

            when (state) {
                0 -> {
                    findViewById<LinearLayout>(ViewIds.connectedLayout).visibility = View.VISIBLE
                }
                1 -> {
                    findViewById<LinearLayout>(ViewIds.disconnectedLayout).visibility = View.VISIBLE
                }
                2 -> {
                    findViewById<TextView>(ViewIds.reconnectingLayout).visibility = View.VISIBLE
                }
            }
        }
        // lastState and the listener are updated for every state, including unknown ones.
        lastState = state
        stateChangeListener?.invoke(state)
    }

    fun onReloadRequested(reload: Boolean){
        // Forces the connected panel before telling the reload listener; when reached from
        // onModeChanged with mode 0, the state is applied twice and stateChangeListener fires
        // twice.
        updateConnectionState(view, 0)
        reloadRequestListener?.invoke(reload)
    }

    /**
     * Uses the same state codes as updateConnectionState; any other value maps to colorPrimary.
     */
    fun getStateColor(state: Int) = ContextCompat.getColor(context, when (state) {
        0 -> R.color.positiveColor
        1 -> R.color.negativeColor
        2 -> R.color.secondaryNaturalColor
        else -> R.color.colorPrimary
    })

    private fun bindStateListener(rootView : View){
        connectionListener = object : PushManager.ModeListener {
            override fun onModeChanged(mode: Int, reload: Boolean) {
                getActivity()?.runOnUiThread {
                    updateConnectionState(rootView, mode)
                    if (mode == 0) onReloadRequested(reload)
                }
            }
        }
    }

    private fun bindDisconnectedClick(v: View) {
        v.findViewById<LinearLayout>(ViewIds.disconnectedLayout).setOnClickListener { PushManager.reconnectIfIdle() }
    }

    fun setOnReloadRequestListener(listener: (Boolean) -> Unit){
        reloadRequestListener = listener
    }

    private fun refreshDateTime(rootView: View) {
        // Uses the provider's activity directly rather than getActivity; if it is null, that
        // tick's update is skipped.
        ActivityProvider.activity?.runOnUiThread { updateDateTime(rootView) }
    }
}
