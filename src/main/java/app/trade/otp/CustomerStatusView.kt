/*
 * Fills a customer balance screen from a CustomerStatusDto and wires its buttons to other pages
 * and dialogs. bindCustomerStatus is the entry point: it sets up the trust panel, installs a
 * TabChangeListener and selects tab 1, and that selection makes bindBalances fill the figures for
 * the chosen tab. The bank block icon starts a BlockPaymentsRepository request whose result is
 * shown in a list dialog through BankBlockAdapter. loadTrustState fetches the trust status in the
 * background, and TrustAssetCallback and LoadingHider then update the trust views when the result
 * arrives.
 */
package app.trade.otp

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.bank_account.UserBankAccountsPage
import com.cylaren.trader.controller.helper.extension.appendPercent
import com.cylaren.trader.controller.helper.extension.convertDateString
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.formatDouble
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.formatNumber
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.normalizeDate
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.showToast
import com.cylaren.trader.controller.helper.extension.wrapIf
import com.cylaren.trader.controller.payment.PaymentsPage
import com.cylaren.trader.controller.transactions.TransactionsPage
import com.cylaren.trader.controller.user.TrustPage
import com.google.android.material.tabs.TabLayout
import app.data.bankaccount.BlockPaymentsRepository
import app.data.trust.TrustAssetRepository
import app.data.trust.TrustResult
import app.media.DialogHelper
import app.media.DialogHelper as MediaDialogHelper
import app.media.NumberFormatter
import app.context.ViewIds
import app.ui.binding.BalanceBinding
import app.ui.binding.BankBlockItemBinding
import app.ui.binding.SimpleListDialogBinding
import app.ui.binding.TrustStateBinding
import app.dto.BankAccountBlockDTO as BankAccountBlockDto
import app.dto.CustomerStatusDTO as CustomerStatusDto
import app.settings3.AppSettings
import adapter.BaseListAdapter
import util.ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.math.roundToLong

//   Singleton containing methods for handling the customer status UI
object CustomerStatusView {
    // ------------------------------------------------------------------------
    fun appSettings() = AppSettings()

    // ------------------------------------------------------------------------
    class TabChangeListener(private val activity: FragmentActivity, private val view: View,
                            private val customerStatus: CustomerStatusDto) :
        TabLayout.OnTabSelectedListener {

        // All three callbacks go to onTabSelected, so unselecting, reselecting or selecting any
        // tab rebinds the balances.
        override fun onTabUnselected(tab: TabLayout.Tab) {
            onTabSelected(tab)
        }
        override fun onTabReselected(tab: TabLayout.Tab) { onTabSelected(tab) }
        override fun onTabSelected(tab: TabLayout.Tab) {
            // The position comes from the TabLayout itself, not from the tab argument, so every
            // callback binds whichever tab the layout reports as selected.
            val index = view.findViewById<TabLayout>(ViewIds.tabLayout).selectedTabPosition
            bindBalances(activity, view, index,  customerStatus)
        }
    }

    // ------------------------------------------------------------------------
    fun bindBalances(activity: Activity, view: View, index: Int, customerStatus: CustomerStatusDto) {
        // A new AppSettings is built on each call to appSettings(), and this binding calls it
        // once.
        val showSign = appSettings().isNumberSignShown()
        val normalColor = ContextCompat.getColor(view.context, R.color.pageText)
        val negativeColor = ContextCompat.getColor(view.context, R.color.negativeColor)

        // Tab positions map to amountCustomers in reverse: index 0 reads element 2, index 1 reads
        // element 1, and index 2 reads element 0. The list must therefore hold at least three
        // entries, and index must be between 0 and 2.
        view.findViewById<TextView>(ViewIds.dateTextView).text =
            customerStatus.amountCustomers[2 - index].settlementDate.normalizeDate()

        // lastBalance does not depend on the tab. roundToLong rounds half up, so -0.6 becomes -1
        // and is shown as negative, while -0.4 becomes 0. A NaN value makes roundToLong throw.
        val balance = customerStatus.lastBalance.roundToLong()
        view.findViewById<TextView>(ViewIds.lastBalanceTextView).apply {
            setTextColor(if (balance < 0) negativeColor else normalColor)
            // A negative value is drawn in negativeColor and wrapped in parentheses. The flag
            // passed to formatLong is true only when isNumberSignShown() is set and the value is
            // below zero.
            text = balance.formatLong(showSign && balance < 0).wrapIf(balance < 0, "(", ")")
        }

        // This is the first per-tab figure after the date; it is rounded the same way as
        // lastBalance.
        val adjustedBalance = customerStatus.amountCustomers[2 - index].adjustedBalance.roundToLong()
        view.findViewById<TextView>(ViewIds.adjustedBalanceTextView).apply {
            setTextColor(if (adjustedBalance < 0) negativeColor else normalColor)
            text = adjustedBalance.formatLong(showSign && adjustedBalance < 0).wrapIf(adjustedBalance < 0, "(", ")")
        }

        // Unlike the other figures, this one uses toLong, which truncates toward zero. -0.6
        // becomes 0 and is drawn in normalColor, where roundToLong would give -1.
        val availableBalance = customerStatus.amountCustomers[2 - index].availableBalance.toLong()
        view.findViewById<TextView>(ViewIds.availableBalanceTextView).apply {
            setTextColor(if (availableBalance < 0) negativeColor else normalColor)
            text = availableBalance.formatLong(showSign && availableBalance < 0).wrapIf(availableBalance < 0, "(", ")")
        }

        // futureCash3 is read from customerStatus itself, so it is the same on every tab.
        val futureCash3 = customerStatus.futureCash3.roundToLong()
        view.findViewById<TextView>(ViewIds.futureCash3TextView).apply {
            setTextColor(if (futureCash3 < 0) negativeColor else normalColor)
            text = futureCash3.formatLong(showSign && futureCash3 < 0).wrapIf(futureCash3 < 0, "(", ")")
        }

        //show blocked balance
        val blockedBalance = customerStatus.blockedBalance
        // The blocked amounts get no colour, sign or parentheses, and toLong truncates any
        // fraction.
        view.findViewById<TextView>(ViewIds.blockedBalanceTextView).text =
            NumberFormatter.formatLong(blockedBalance.toLong())

        //show bank blocked balance
        val bankBlockedBalance = customerStatus.bankBlockedBalance
        view.findViewById<TextView>(ViewIds.bankBlockedBalanceTextView).text =
            NumberFormatter.formatLong(bankBlockedBalance.toLong())

        // Each bind replaces the icon's click listener, so only one listener is active at a time.
        view.findViewById<AppCompatImageView>(ViewIds.bankBlockDetailsImageView).setOnClickListener {
            onBankBlockDetailsClick(activity, it)
        }
        //hide available balance when tab 2 is selected
        view.findViewById<LinearLayout>(ViewIds.availableBalanceLayout).visibility =
            if (index == 2) View.GONE else View.VISIBLE
    }

    // ------------------------------------------------------------------------
    fun bindCustomerStatus(activity: FragmentActivity, view: View, customerStatus: CustomerStatusDto, isCustomerRegistered: Boolean) {
        // The binding wraps the same view that the findViewById calls below search, so both ways
        // of reaching the views work on one layout.
        val dataBinding = BalanceBinding.bind(view)
        dataBinding.trustStateBinding.apply {
            // The trust panel is shown and loaded only for a registered customer. The retry and
            // membership buttons below get their listeners either way.
            root.setVisibilityState(isCustomerRegistered)
            if (isCustomerRegistered) {
                loadTrustState(this, activity)
            }
            // Retry runs the same loadTrustState path again, which shows the loading view and
            // hides the error view before the new request.
            retryButton.setOnClickListener {
                onTrustStateRefresh(dataBinding, activity, it)
            }
            membershipRequestButton.setOnClickListener {
                 onTrustClick(activity, it)
            }
        }

        view.findViewById<ImageView>(ViewIds.infoButton).setOnClickListener { onInfoClick(activity, it) }

        // The listener keeps this customerStatus and reuses it for every later tab change.
        view.findViewById<TabLayout>(ViewIds.tabLayout).addOnTabSelectedListener(TabChangeListener(activity, view, customerStatus))

        // Tab 1 (element 1 of amountCustomers) is the tab shown first. The listener is added on
        // the line above so that this selection triggers bindBalances. Selecting a tab that is
        // already selected (as the profile's panel preselects it) goes to onTabReselected, which
        // binds too.
        view.findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(1)?.select()

        // The three payment buttons open PaymentsPage with a different "pageIndex": 2 for cash
        // receipt, 1 for pay request and 3 for online pay.
        view.findViewById<AppCompatButton>(ViewIds.cashReceiptButton).setOnClickListener { onCashReceiptClick(activity, it) }
        view.findViewById<AppCompatButton>(ViewIds.payRequestButton).setOnClickListener { onPayRequestClick(activity, it) }
        view.findViewById<AppCompatButton>(ViewIds.onlinePayButton).setOnClickListener { onOnlinePayClick(activity, it) }

        view.findViewById<AppCompatButton>(ViewIds.transactionsButton).setOnClickListener { onTransactionsClick(activity, it) }
        view.findViewById<AppCompatButton>(ViewIds.bankAccountButton).setOnClickListener { onBankAccountsClick(activity, it) }
    }

    // ------------------------------------------------------------------------
    private fun onTrustStateRefresh(dataBinding: BalanceBinding, activity: FragmentActivity, view: View) {
        loadTrustState(dataBinding.trustStateBinding, activity)
    }

    private fun onInfoClick(activity: FragmentActivity, view: View?) {
        showDescriptionDialog(activity)
    }

    private fun onTransactionsClick(activity: FragmentActivity, view: View?) {
        activity.startActivity(activity.createIntent(TransactionsPage::class.java, Bundle()))
    }

    private fun onTrustClick(activity: FragmentActivity, view: View?) {
        activity.startActivity(activity.createIntent(TrustPage::class.java, Bundle()))
    }

    private fun onBankAccountsClick(activity: FragmentActivity, view: View?) {
        activity.startActivity(activity.createIntent(UserBankAccountsPage::class.java, Bundle()))
    }

    private fun onCashReceiptClick(activity: FragmentActivity, view: View?) {
        activity.startActivity(activity.createIntent(PaymentsPage::class.java,
            bundleOf("pageIndex" to 2)))
    }

    private fun onPayRequestClick(activity: FragmentActivity, view: View?) {
        activity.startActivity(activity.createIntent(PaymentsPage::class.java,
            bundleOf("pageIndex" to 1)))
    }

    private fun onOnlinePayClick(activity: FragmentActivity, view: View?) {
        activity.startActivity(activity.createIntent(PaymentsPage::class.java,
            bundleOf("pageIndex" to 3)))
    }

    /**
     * An Activity that is not a FragmentActivity gets a new Main-dispatcher scope that is not tied
     * to its lifecycle. For that reason, onSuccess also checks isFinishing and isDestroyed before
     * it opens a dialog.
     */
    private fun onBankBlockDetailsClick(activity: Activity, view: View?) {
        // The request runs in the activity's lifecycleScope when there is one, so it is cancelled
        // when the activity goes away. Each tap creates a new repository and starts a new request.
        BlockPaymentsRepository().getBlockedPayments()
            .runOn((activity as? FragmentActivity)?.lifecycleScope ?: CoroutineScope(Dispatchers.Main), activity)
            .onSuccess { if (!activity.isFinishing && !activity.isDestroyed) showBankBlockList(activity, it) }
    }

    // ------------------------------------------------------------------------
    private fun showBankBlockList(activity: Activity, bankAccountBlockList: ArrayList<BankAccountBlockDto>) {
        val dataBinding = SimpleListDialogBinding.inflate(activity.layoutInflater)
        val dialog = MediaDialogHelper.showViewDialog(activity, dataBinding.root)
        // With an empty list, a toast is shown and the dialog is dismissed instead of showing an
        // empty table.
        if (bankAccountBlockList.isEmpty()) {
            activity.showToast(R.string.no_item_to_display)
            dialog.dismiss()
        }
        else {
            // Add First item as Column Titles (date, amount & row)
            bankAccountBlockList.add(0, BankAccountBlockDto())
            // The list is changed in place: an empty DTO is inserted at position 0 as the header
            // row, so three blocks give a list of size four.
            dataBinding.simpleListView.adapter = BankBlockAdapter(activity, bankAccountBlockList)
            dialog.show()
        }
    }

    // ------------------------------------------------------------------------
    // Item of Dialog List showing Bank Blocks
    class BankBlockAdapter(private val activity: Activity, list: ArrayList<BankAccountBlockDto>)
        : BaseListAdapter<BankAccountBlockDto>(activity, list, null) {

        /**
         * The adapter relies on the header entry that showBankBlockList inserts; position 0 is
         * always drawn as the column titles, whatever item it holds.
         */
        override fun createItemView(item: BankAccountBlockDto?, position: Int): View {
            val dataBinding = BankBlockItemBinding.inflate(activity.layoutInflater)
            // First item is Column Title
            if (position == 0) {
                dataBinding.registeredDateTextView.text = activity.getString(R.string.registered_date)
                dataBinding.amountTextView.text = activity.getString(R.string.amount)
                dataBinding.rowTextView.text = activity.getString(R.string.row)
            }
            // Other items display a row of date/amount/row
            else {
                dataBinding.apply {
                    // Every position after 0 must hold a non-null item, or the !! throws.
                    registeredDateTextView.text = item!!.entryDate.convertDateString(true)
                    DialogHelper.setLongText(amountTextView, item.amount, false)
                    // The row number is the adapter position. Because the header sits at 0, the
                    // blocks are numbered from 1 up to the list size minus one.
                    rowTextView.text = position.toString()
                }
            }
            return dataBinding.root
        }

    }

    // ------------------------------------------------------------------------
    fun showDescriptionDialog(activity: Activity) {
        // The dialog only shows a fixed layout and binds no data.
        val dialogView = ViewUtils.inflate(activity, R.layout.dialog_customer_financial_status_description)
        MediaDialogHelper.showViewDialog(activity, dialogView)
    }

    // ------------------------------------------------------------------------
    fun loadTrustState(dataBinding: TrustStateBinding, activity: FragmentActivity) {
        // The loading view is shown and any earlier error view is hidden before each request, so a
        // retry starts from a clean state.
        dataBinding.loadingView.show()
        dataBinding.errorView.hide()
        // The request runs in the activity's lifecycleScope. Hiding the loading view is left to
        // onFinished, not onSuccess. A null result skips TrustAssetCallback and leaves the
        // register, error and asset views as they were.
        TrustAssetRepository()
            .getStatus().runOn(activity.lifecycleScope, activity)
            .onSuccess { it?.let(TrustAssetCallback(dataBinding, activity)) }
            .onFinished(LoadingHider(dataBinding))
    }

    // ------------------------------------------------------------------------
    class LoadingHider(private val binding: TrustStateBinding) : () -> Unit {
        /**
         * LoadingHider is a function object, so it can be passed to onFinished as a plain () ->
         * Unit.
         */
        override fun invoke() {
            binding.loadingView.hide()
        }
    }

    // ------------------------------------------------------------------------
    class TrustAssetCallback(private val binding: TrustStateBinding,
                             private val activity: FragmentActivity) : (TrustResult) -> Unit {
        override fun invoke(trustResult: TrustResult) {
            // Each branch sets all three views, so exactly one of registerTrustView, errorView and
            // trustAssetView is visible afterwards.
            when (trustResult) {
                is TrustResult.Active -> {
                    binding.registerTrustView.hide()
                    binding.errorView.hide()
                    binding.trustAssetView.show()
                    val customerTrustAsset = trustResult.customerTrustAssetDto
                    val rialText = activity.getString(R.string.rial)
                    // The cost is truncated by toLong before formatting, so 1500.9 is shown from
                    // 1500, followed by the rial label.
                    binding.trustAssetValue.text = "${formatNumber(customerTrustAsset.calculatedTodayCost.toLong())} $rialText"
                    // Inside let, it is the DialogHelper object, and colorFor picks a text colour
                    // from the sign or value of the gain and of its percent.
                    DialogHelper.let {
                        binding.trustAssetGainValue.text = "${formatNumber(customerTrustAsset.calculatedGain.toLong())} $rialText"
                        binding.trustAssetGainValue.setTextColor(it.colorFor(activity, customerTrustAsset.calculatedGain))
                        // The "--" fallback is used when appendPercent returns null for the
                        // formatted percent.
                        binding.trustAssetGainPercentValue.text = customerTrustAsset.calculatedGainPercent.formatDouble().appendPercent() ?: "--"
                        binding.trustAssetGainPercentValue.setTextColor(it.colorFor(activity, customerTrustAsset.calculatedGainPercent))
                    }
                }
                is TrustResult.Inactive -> {
                    // Inactive shows the register view, from which membershipRequestButton leads
                    // to TrustPage.
                    binding.registerTrustView.show()
                    binding.errorView.hide()
                    binding.trustAssetView.hide()
                }
                is TrustResult.Error -> {
                    // Error shows the error view, and retryButton calls loadTrustState again.
                    binding.registerTrustView.hide()
                    binding.errorView.show()
                    binding.trustAssetView.hide()
                }
            }
        }
    }
}
