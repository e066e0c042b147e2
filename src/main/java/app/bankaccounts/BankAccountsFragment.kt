/*
 * Shows a swipe-refreshable list of bank accounts, loading either unassigned accounts or customer
 * accounts depending on the constructor flag. onRefresh wires the add-account label and calls
 * initSwipeRefresh, which loads once and attaches the swipe listener. fetchAccounts turns the
 * spinner on, runs the repository request on lifecycleScope, stores a successful list in the
 * accounts field and, once the request finishes, clears the spinner and rebuilds the list. A
 * RESULT_OK return from the add page reloads the same tab. The nested adapter maps each account's
 * status and details onto one row.
 */
package app.bankaccounts

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.binding.BankAccountItemBinding
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.bank_account.AddBankAccountsPage
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import app.context.ViewIds
import app.data.bankaccount.BankAccountRepository
import app.dto.BankAccountDto
import co.belnetro.helper.ui.fragment.BaseFragment
import app.media.ActivityProvider

/**
 * The flag picks the data source: true loads unassigned accounts and passes false to the add
 * label's visibility state, while false loads customer accounts and passes true.
 */
open class BankAccountsFragment(private val isPrimaryTab: Boolean) : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_bank_accounts
    private lateinit var bankAccountAdapter: BankAccountAdapter
    /**
     * Holds the last list that reached onSuccess; it starts empty and is only replaced on success.
     */
    private var accounts: ArrayList<BankAccountDto> = arrayListOf()

    override fun onRefresh() {
        initSwipeRefresh()
        requireView().findViewById<TextView>(ViewIds.addNewAccountTextView).setVisibilityState(!isPrimaryTab)
        requireView().findViewById<TextView>(ViewIds.addNewAccountTextView)
            .setOnClickListener {
                // Request code 1 marks the add-bank-account result
                startActivityForResult2(AddBankAccountsPage::class.java, 1)
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 1 with RESULT_OK reloads, so a cancelled add page leaves the current
        // list as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            fetchAccounts(isPrimaryTab)
        }
    }

    private fun initSwipeRefresh() {
        // Loads immediately, then each swipe refetches with the same tab flag.
        fetchAccounts(isPrimaryTab)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.bankAccountsSwipeRefresh).setOnRefreshListener { fetchAccounts(isPrimaryTab) }
    }

    private fun fetchAccounts(isPrimaryTab: Boolean) {
        // The spinner is set here so that first loads, swipes and reloads after adding all show
        // progress until onFinished clears it.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.bankAccountsSwipeRefresh).isRefreshing = true
        val request = when {
            // A new repository is created for every fetch.
            isPrimaryTab -> BankAccountRepository().getUnassignedBankAccounts()
            else -> BankAccountRepository().getCustomerBankAccounts()
        }

        // Keep the loaded list, then show whatever is stored once the request completes
        request.runOn(lifecycleScope, requireActivity())
            .onSuccess { accounts: ArrayList<BankAccountDto> ->
                this.accounts = accounts
            }.onFinished {
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.bankAccountsSwipeRefresh).isRefreshing = false

                // This passes the field, not the onSuccess argument, so if a request never reaches
                // onSuccess the previously stored list, or an empty one, is shown again.
                showAccounts(accounts)
            }
    }

    private fun showAccounts(accounts: ArrayList<BankAccountDto>) {
        // The empty label's visibility state follows whether the list has no items.
        requireView().findViewById<TextView>(ViewIds.emptyView).apply {
            setVisibilityState(accounts.isEmpty())
        }

        // Each load builds a new adapter and layout manager instead of updating the existing
        // adapter.
        bankAccountAdapter = BankAccountAdapter(accounts)
        requireView().findViewById<RecyclerView>(ViewIds.bankAccountsRecyclerView).apply {
            layoutManager = LinearLayoutManager(requireActivity())
            adapter = bankAccountAdapter
        }
    }

    private class BankAccountAdapter(private val items: List<BankAccountDto>): RecyclerView.Adapter<BankAccountAdapter.AccountViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val binding = BankAccountItemBinding.inflate(layoutInflater, parent, false)

            return AccountViewHolder(binding)
        }

        override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class AccountViewHolder(val binding: BankAccountItemBinding) : RecyclerView.ViewHolder(binding.root) {
            fun bind(item: BankAccountDto) {
                // A null or blank statusTitle shows "--".
                binding.statusTextView.text = if (!item.statusTitle.isNullOrBlank()) item.statusTitle else "--"
                // Status 1 selects green text, a green dot and a white row; every other value
                // selects the red dot, the market_map_range_7 text colour and a grey row.
                binding.statusTextView.setTextColor(
                    ActivityProvider.getColor2(
                        if (item.status == 1) R.color.green_light else R.color.market_map_range_7
                    )
                )

                binding.statusImageView.setImageResource(
                    if (item.status == 1) R.drawable.shape_circle_green_gradient else R.drawable.shape_circle_red_gradient
                )

                binding.bankItemContainer.setBackgroundColor(
                    ActivityProvider.getColor2(
                        if (item.status == 1) R.color.white else R.color.grey_disabled
                    )
                )

                // The same icon resource fills both logo views.
                binding.smallBankLogoImageView.setImageResource(item.bankIconRes)
                binding.bigBankLogoImageView.setImageResource(item.bankIconRes)

                binding.isDefaultTag.setVisibilityState(item.isDefault)
                binding.bankAccountTypeValue.text = item.bankAccountTypeTitle
                // The bank title is inserted into the bank_is string resource.
                binding.bankTitleTextView.text = binding.bankTitleTextView.context.getString(R.string.bank_is, item.bankTitle)
                binding.bankAccountNumberValue.text = item.accountNumber
                // Only a null sheba becomes "--"; unlike statusTitle, a blank value is shown as it
                // is.
                binding.shebaNumberValue.text = item.sheba ?: "--"
                binding.bankBranchValue.text = item.bankBranchDisplay
            }
        }
    }
}
