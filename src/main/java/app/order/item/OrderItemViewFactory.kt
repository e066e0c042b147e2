/*
 * Builds one order row from a freshly inflated layout. What each field and button shows is chosen
 * from the order's side and state and from the list's filterType, and each button is wired to its
 * own action. Edit opens AddOrderPage with the order as JSON, while cancel and send go to
 * OrderRequestManager. Draft deletion and the queue lookup run on the activity's lifecycleScope,
 * so activity must be an AppCompatActivity when those buttons are pressed.
 */
package app.order.item

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.data.instrument.InstrumentRepository
import app.data.repository.ErrorLogger
import app.media.AlertManager
import app.media.DialogHelper
import app.order.DraftOrderRepository
import app.order.OrderPositionRepository
import app.order2.OrderRequestManager
import app.order3.Order
import app.order3.OrderRequest
import app.ui.binding.OrderItemBinding
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.order.add.AddOrderPage
import com.google.gson.Gson
import util.ViewUtils

/**
 * Inflates and fills one order row of the order lists: side bar, instrument or time, price,
 * quantities, state, and the swipe actions (edit, cancel, send a draft, queue position).
 */
object OrderItemViewFactory {

    fun createOrderItemView(
        activity: Activity,
        filterType: Int,
        isEmbedded: Boolean,
        isFreePermitEnabled: Boolean,
        onCheckChanged: ((Boolean) -> Unit)?,
        position: Int,
        order: Order,
        onChanged: () -> Unit
    ): View {
        val binding = OrderItemBinding.bind(ViewUtils.inflate(activity, R.layout.layout_order_item) as RelativeLayout)
        binding.typeBar.setBackgroundColor(activity.getColorCompat(if (order.isBuy) R.color.positiveColor else R.color.negativeColor))
        // The date-range history (span 3) heads its first column with the date, as embedded lists do.
        binding.firstColumnTextView.text = if (isEmbedded || filterType == 3) order.creationDate else order.trimmedInstrumentName
        DialogHelper.setLongText(binding.priceTextView, order.price)
        DialogHelper.setLongText(binding.totalQuantityTextView, order.quantity)
        DialogHelper.setLongText(binding.tradedQuantityTextView, order.tradedQuantity)
        // The remaining and value fields derive from quantity, tradedQuantity and price: for
        // quantity 1000, traded 250 and price 12, the remaining, traded value and remaining value
        // fields show 750, 3000 and 9000.
        DialogHelper.setLongText(binding.remainedQuantityTextView, order.quantity - order.tradedQuantity)
        DialogHelper.setLongText(binding.tradedValueTextView, order.tradedQuantity * order.price)
        DialogHelper.setLongText(binding.remainedValueTextView, (order.quantity - order.tradedQuantity) * order.price)
        // Integer division truncates, so 333 traded of 1000 shows 33%. A zero quantity shows 0%
        // instead of dividing by zero.
        binding.percentTextView.text = "${if (order.quantity > 0) order.tradedQuantity * 100 / order.quantity else 0}%"
        // Filter 4 shows the order's error text, or nothing when there is none, in place of its
        // state.
        binding.statusTextView.text = if (filterType == 4) order.errorText ?: "" else order.getStateText(false)

        // The checkbox appears only when a callback is given and the filter is 0 or 5.
        binding.checkBox.setVisibilityState(onCheckChanged != null && filterType in listOf(0, 5))
        // Checked is set before the listener is attached, so filling the row does not fire
        // onCheckChanged.
        binding.checkBox.isChecked = isFreePermitEnabled
        binding.checkBox.setOnCheckedChangeListener { _, checked -> onCheckChanged?.invoke(checked) }

        // Edit and delete are offered only for pending orders and drafts.
        binding.editButton.setVisibilityState(order.isPending || order.isDraft)
        binding.editButton.setOnClickListener {
            activity.startActivity(Intent(activity, AddOrderPage::class.java).putExtra("orders", Gson().toJson(arrayListOf(order))))
        }
        binding.deleteButton.setVisibilityState(order.isPending || order.isDraft)
        binding.deleteButton.setOnClickListener {
            // A draft is deleted from the draft store, and the list is told to reload once that
            // finishes. Any other order gets a cancel request instead.
            if (order.isDraft) {
                DraftOrderRepository().deleteDraft(order.id)
                    .runOn((activity as AppCompatActivity).lifecycleScope, activity)
                    .addHandler(ErrorLogger("ordersFragment"))
                    .onFinished { onChanged() }
            } else {
                OrderRequestManager.sendFrom(arrayListOf(OrderRequest(OrderRequest.TYPE_CANCEL, order)))
            }
        }
        binding.sendButton.setVisibilityState(order.isDraft)
        binding.sendButton.setOnClickListener {
            OrderRequestManager.sendFrom(arrayListOf(OrderRequest(OrderRequest.TYPE_SEND, order).apply { isDraft = true }))
        }
        binding.detailsButton.setOnClickListener {
            binding.chartLayout.setVisibilityState(binding.chartLayout.visibility != View.VISIBLE)
        }
        // The queue lookup needs a host order number, so the button shows only for pending orders
        // that have one.
        binding.queuePositionButton.setVisibilityState(order.isPending && order.hostOrderNumber != null)
        binding.queuePositionButton.setOnClickListener {
            // An instrument missing from InstrumentRepository sends an empty ISIN.
            OrderPositionRepository().getPosition(InstrumentRepository.findById(order.instrumentId)?.isin ?: "", order.creationDate, order.hostOrderNumber.toString())
                .runOn((activity as AppCompatActivity).lifecycleScope, activity)
                .addHandler(ErrorLogger("ordersFragment"))
                .onSuccess {
                    AlertManager.showInfo(activity.getString(R.string.order_queue_position, it.position, it.ordersAheadQuantity), 3000) {}
                }
        }
        return binding.root
    }
}
