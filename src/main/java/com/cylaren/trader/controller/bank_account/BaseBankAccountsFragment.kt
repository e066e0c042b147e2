/*
 * Lists the user's bank accounts in a swipe-to-refresh RecyclerView. The constructor flag both
 * hides the add button and selects which repository fetch is used. onRefresh starts the first load
 * and wires the swipe and add listeners. Each load shows the spinner, fetches through
 * BankAccountRepository, stores the result in accounts, and when the call finishes rebuilds the
 * list. Coming back from AddBankAccountsPage with RESULT_OK under request code 1 reloads the list.
 */
package com.cylaren.trader.controller.bank_account

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import bankaccount.BankAccountRepository
import co.belnetro.helper.ui.fragment.BaseFragment
import color.ColorResolver
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.setViewVisible
import databinding.BankAccountItemBinding
import model.BankAccount
import ui.ViewIds

open class BaseBankAccountsFragment : BaseFragment {
    /**
     * true hides the add text and loads with fetchAllAccounts; false shows it and loads with
     * fetchAccounts.
     */
    constructor(hideAddButton: Boolean) {
        this.hideAddButton = hideAddButton
    }

    private val hideAddButton: Boolean
    /**
     * Kept across loads: a failed fetch leaves the previous list, and onFinish shows that list
     * again.
     */
    private var accounts = ArrayList<BankAccount>()
    private var adapter: BankAccountAdapter? = null
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun getLayoutId(): Int {
        return R.layout.fragment_bank_accounts
    }

    override fun onRefresh() {
        setupListeners()
        (findCachedView(ViewIds.addNewAccountTextView) as TextView).setViewVisible(!hideAddButton)
        (findCachedView(ViewIds.addNewAccountTextView) as TextView).setOnClickListener(::onAddAccountClick)
    }

    private fun setupListeners() {
        loadAccounts(hideAddButton)
        (findCachedView(ViewIds.bankAccountsSwipeRefresh) as SwipeRefreshLayout)
            .setOnRefreshListener { loadAccounts(hideAddButton) }
    }

    /**
     * isAll always receives hideAddButton, so the fetch choice follows the button flag.
     */
    private fun loadAccounts(isAll: Boolean) {
        (findCachedView(ViewIds.bankAccountsSwipeRefresh) as SwipeRefreshLayout).isRefreshing = true
        (if (isAll) BankAccountRepository().fetchAllAccounts()
        else BankAccountRepository().fetchAccounts())
            .bindTo(lifecycleScope, requireActivity())
            .enqueue()
            .onSuccess { accounts = it }
            .onFinish {
                // The request can finish after the view is destroyed; returning here avoids
                // casting a null cached view.
                if (view == null) return@onFinish
                (findCachedView(ViewIds.bankAccountsSwipeRefresh) as SwipeRefreshLayout).isRefreshing =
                    false
                showAccounts(accounts)
            }
    }

    private fun showAccounts(accounts: ArrayList<BankAccount>) {
        (findCachedView(ViewIds.emptyView) as TextView).setViewVisible(accounts.isEmpty())
        // A new adapter is built on every load instead of updating the old one, and the layout
        // manager is set again each time.
        adapter = BankAccountAdapter(accounts)
        (findCachedView(ViewIds.bankAccountsRecyclerView) as RecyclerView).layoutManager =
            LinearLayoutManager(requireActivity())
        (findCachedView(ViewIds.bankAccountsRecyclerView) as RecyclerView).adapter = adapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 1 matches the request started in onAddAccountClick; cancelled results do not
        // reload.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) loadAccounts(hideAddButton)
    }

    private fun onAddAccountClick(view: View) {
        startActivityForResult2(
            AddBankAccountsPage::class.java,
            1
        )
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    // Views are looked up once and kept until the view is destroyed.
    override fun findCachedView(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById<View>(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Binds each BankAccount to one BankAccountItemBinding row, one row per list item, in the
     * given order.
     */
    class BankAccountAdapter(private val items: List<BankAccount>) :
        RecyclerView.Adapter<BankAccountAdapter.AccountViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
            val binding = BankAccountItemBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return AccountViewHolder(binding)
        }

        override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class AccountViewHolder(private val binding: BankAccountItemBinding) :
            RecyclerView.ViewHolder(
                binding.root
            ) {
            /**
             * Status 1 gets green text, a green dot and a white background; any other status gets
             * the range colour, a red dot and a grey background.
             */
            fun bind(account: BankAccount) {
                // A blank title, including one made only of spaces, shows "--".
                binding.statusTextView.text =
                    if (account.statusTitle.isBlank()) "--" else account.statusTitle
                binding.statusTextView.setTextColor(
                    ColorResolver.getColor(
                        if (account.status == 1) R.color.green_light
                        else R.color.market_map_range_7
                    )
                )
                binding.statusImageView.setImageResource(
                    if (account.status == 1) R.drawable.shape_circle_green_gradient
                    else R.drawable.shape_circle_red_gradient
                )
                binding.containerLayout.setBackgroundColor(
                    ColorResolver.getColor(
                        if (account.status == 1) R.color.white
                        else R.color.grey_disabled
                    )
                )
                binding.bankLogoImageView.setImageResource(
                    account.bankLogoRes
                )
                // The same logo resource fills both the logo and its background image.
                binding.bankLogoBackgroundImageView.setImageResource(
                    account.bankLogoRes
                )
                binding.isDefaultTag.setViewVisible(account.isDefault)
                binding.accountNumberTextView.text = account.accountNumber
                binding.bankNameTextView.text =
                    binding.bankNameTextView.context.getString(R.string.bank_is, account.bankName)
                binding.ibanTextView.text = account.iban
                // Only branchName has a null fallback; the other text fields are assigned as they
                // are.
                binding.branchTextView.text = account.branchName ?: "--"
                binding.cardNumberTextView.text = account.cardNumber
            }
        }
    }
}
