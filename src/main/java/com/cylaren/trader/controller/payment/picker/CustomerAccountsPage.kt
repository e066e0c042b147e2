/*
 * Shows a list of customer bank accounts and returns the one the user taps to the calling activity
 * as JSON in the "data" extra. onCreate reads the optional "is_fast_pay" flag and an encoded
 * account list from the intent, then builds the list. In fast pay mode the adapter serves that
 * intent list. Otherwise it loads the accounts from CustomerBankAccountRepository. bankAccounts is
 * only read in fast pay mode, which onCreate refuses to enter without it.
 */
package com.cylaren.trader.controller.payment.picker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import adapter.FlaggedList
import androidx.lifecycle.lifecycleScope
import activity.BaseActivity
import app.context.ViewIds
import app.data.bankaccount.CustomerBankAccountRepository
import app.data.repository.ErrorLogger
import app.dto.CustomerAccountDto
import app.json.JsonSupport
import common.StringCodec as TextDecoder
import app.ui.PaginatedListAdapter
import app.ui.PaginatedListAdapter.PageResult
import com.cylaren.asatrader.R
import com.google.gson.Gson

class CustomerAccountsPage : BaseActivity() {
	/**
	 * Set only when the intent carries "bankAccountList" and it parses. Built with a false flag,
	 * which loadPage passes on as the first PageResult argument.
	 */
	private lateinit var bankAccounts: FlaggedList
	private var fastPay = false
	private fun createAccountItemView(customerAccount: CustomerAccountDto): View {
		val view = inflateItem(R.layout.layout_account_item)
		view.findViewById<TextView>(ViewIds.accountNameTextView).text = customerAccount.accountTitle
		view.findViewById<TextView>(ViewIds.accountNumberTextView).text = customerAccount.accountNumber
		view.setOnClickListener {
			// The result holds the whole account serialized by Gson, so the caller must
			// deserialize the "data" string back into a CustomerAccountDto.
			setResult(RESULT_OK, Intent().putExtra("data", Gson().toJson(customerAccount).toString()))
			finish()
		}
		return view
	}

	private fun setupViews() {
		setupAdapter()
		setActionBarTitleRes(R.string.accounts)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_accounts)
		try {
			if(intent.hasExtra("is_fast_pay"))
				// The default of true applies only when the extras hold the key with a non-boolean
				// value, because hasExtra has already been checked.
				fastPay = intent.extras!!.getBoolean("is_fast_pay", true)
			if(intent.hasExtra("bankAccountList"))
				// The extra is decoded by TextDecoder, parsed as a JSON array and mapped to
				// CustomerAccountDto objects. A missing value or a parse failure throws into the
				// catch below.
				bankAccounts = FlaggedList(false, ArrayList<Any>().apply { addAll(JsonSupport.parseList(org.json.JSONArray(TextDecoder.decode(intent.extras!!.getString("bankAccountList")!!)), CustomerAccountDto::class.java)) })
		} catch (e: Exception) {
			finish()
			return
		}
		// Fast pay has no repository fallback, so without a parsed list the page closes instead of
		// failing later on the uninitialized lateinit.
		if(fastPay && !::bankAccounts.isInitialized) {
			finish()
			return
		}
		// This runs only after a successful start; a failed start returns before it, so the list
		// view is not set up.
		setupViews()
	}

	private fun setupAdapter() {
		findViewById<ListView>(ViewIds.listView).adapter = AccountsAdapter(this)
	}

	private inner class AccountsAdapter(activity: Activity) : PaginatedListAdapter(activity, false, null) {
		override fun loadPage(page: Int, onReceivedData: (PageResult?) -> Unit) {
			// Fast pay shows the accounts passed in the intent instead of loading them
			if(fastPay)
				// The page number is ignored, so every page request gets the same intent list.
				onReceivedData(PageResult(bankAccounts.enabled, bankAccounts.objects))
			else
				CustomerBankAccountRepository().getCustomerBankAccounts()
					.addHandler(ErrorLogger("customerAccountsPage"))
					.runOn(lifecycleScope, this@CustomerAccountsPage)
					.onSuccess { onReceivedData(PageResult(false, it as ArrayList<Any>)) }
					.onResult { onReceivedData(null) }
		}

		override fun createItemView(item: Any?, position: Int): View {
			// Both load paths are expected to supply CustomerAccountDto items, otherwise this cast
			// throws.
			return createAccountItemView(item as CustomerAccountDto)
		}
	}
}
