/*
 * Lists the past accept and reject submissions for one agreement, identified by the id and title
 * that the launching intent must carry. A PaginatedListAdapter subclass requests pages on demand.
 * Each request fetches 30 records, newest submission first, and passes them back with a flag
 * saying whether more pages exist. Each record becomes a row showing its date, its channel and an
 * icon whose image and tint depend on isAgree.
 */
package com.cylaren.trader.controller.agreement

import agreement.AgreementHistoryRepository
import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import activity.BaseActivity
import com.cylaren.asatrader.R
import app.media.DateUtils
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.setImageTint
import kotlinx.android.synthetic.main.activity_agreement_history.*
import kotlinx.android.synthetic.main.layout_agreement_history_item.view.*
import app.data.repository.ErrorLogger
import app.ui.PaginatedListAdapter
import app.dto.AgreementHistory as AgreementHistoryDTO

class AgreementHistoryPage : BaseActivity() {
    private lateinit var agreementId: String
    private lateinit var agreementTitle: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_history)

        // Both extras are required. If either is missing, readIntentExtras returns false and the
        // page closes before any list is loaded.
        if (!readIntentExtras()) {
            finish()
            return
        }

        setupScreen()
    }

    private fun readIntentExtras(): Boolean {
        return try {
            agreementId = intent.extras!!.getString("id")!!
            agreementTitle = intent.extras!!.getString("title")!!
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun setupScreen() {
        setActionBarTitleRes(R.string.agreement_confirmation_history)
        setupList()

        agreementTitleTextView.text = agreementTitle
    }

    private fun setupList() {
        listView.adapter = HistoryAdapter(this)
    }

    private inner class HistoryAdapter(activity: Activity) : PaginatedListAdapter(activity) {
        override fun createItemView(item: Any?, position: Int): View {
            // Items come only from the PageResult lists built in loadPage, which hold history
            // records, so the cast matches what this adapter is given.
            return createHistoryItemView(item as AgreementHistoryDTO)
        }

        override fun loadPage(page: Int, onReceivedData: (result: PageResult?) -> Unit) {
            // The sort argument is a JSON object asking for SubmitDate in descending order. The
            // page number is passed through unchanged, and 30 is the page size.
            AgreementHistoryRepository()
                    .getHistory(agreementId, "{\"SubmitDate\":\"desc\"}", page, 30)
                    .addHandler(ErrorLogger("agreementsHistoryPage"))
                    .runOn(this@AgreementHistoryPage.lifecycleScope, this@AgreementHistoryPage)
                    .onSuccess {
                        // hasMorePages is given the page just requested, and its answer becomes
                        // the flag telling the adapter whether another page exists after this one.
                        val hasMore = it!!.hasMorePages(page)
                        onReceivedData(PageResult(hasMore, it.data as ArrayList<Any>))
                    }
                    .onResult {
                        onReceivedData(null)
                    }
        }
    }

    private fun createHistoryItemView(item: AgreementHistoryDTO): View {
        // This local listView is the inflated row. Inside this function it hides the page's own
        // synthetic listView.
        val listView = inflateItem(R.layout.layout_agreement_history_item)

        listView.dateTimeTextView.text = DateUtils.formatDateTime(item.submitDate)
        listView.agreementChannelTextView.text = item.channelTitle

        listView.statusImageView.setImageResource(
                when (item.isAgree) {
                    true -> R.drawable.icon_check_circle
                    false -> R.drawable.icon_cancel
                    else -> 0
                }
        )

        listView.statusImageView.setImageTint(when (item.isAgree) {
            true -> getColorCompat(R.color.positiveColor)
            false -> getColorCompat(R.color.secondaryNegativeColor)
            else -> 0
        })

        return listView
    }
}
