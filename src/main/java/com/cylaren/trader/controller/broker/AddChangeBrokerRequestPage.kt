/*
 * Builds a broker-change request for a set of securities and shows the outcome for each one.
 * Securities are picked on SearchSecuritiesPage, come back through onActivityResult, are stored in
 * securitiesList and are drawn as removable chips by refreshSecurityList. Submitting needs a
 * non-empty list and a confirmed dialog, then sends the ids through ChangeBrokerRepository. The
 * reply list is shown in a dialog, where StatusAdapter matches each status to a selected security
 * by id. Closing that dialog returns RESULT_OK and finishes the page.
 */
package com.cylaren.trader.controller.broker

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.data.repository.ErrorLogger
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.dpToPx
import com.cylaren.trader.controller.helper.extension.fromJson
import com.cylaren.trader.controller.helper.extension.htmlToLinkedText
import com.cylaren.trader.controller.helper.extension.readText
import com.cylaren.trader.controller.helper.extension.setDialogSizePercent
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.setImageTint
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.media.ActivityProvider
import app.media.DialogHelper
import activity.BaseActivity
import org.json.JSONArray
import app.ui.binding.ChangeBrokerRequestBinding
import app.ui.binding.ChangeBrokerResultBinding
import app.ui.binding.ChangeBrokerResultItemBinding
import app.ui.binding.LayoutChipsItemBinding
import app.dto.ChangeBrokerStatusDto
import app.dto.Security
import app.dto.SecurityIdListQuery
import app.orders.diff.OrderDiffCallback
import trader.repository.request.ChangeBrokerRepository

class AddChangeBrokerRequestPage : BaseActivity() {
    /**
     * Assigned only at the end of onCreate. setupViews gets the binding as a parameter instead,
     * and onActivityResult reads this field later.
     */
    private lateinit var binding: ChangeBrokerRequestBinding

    /**
     * The current selection is shared by three parts: the chips, the request body (its ids) and
     * StatusAdapter, which looks up names here by securityId.
     */
    private val securitiesList = ArrayList<Security>()

    private fun onAddSecurityClicked(view: View) {
        // Sends the current selection as JSON, in multi-select mode, so the search page receives
        // what is already chosen. Request code 1 is the code that onActivityResult checks for.
        startActivityForResultWithBundleAndCode(
            SearchSecuritiesPage::class.java,
            BundleBuilder()
                .putString("action", "return")
                .putString("selected_items", Gson().toJson(securitiesList))
                .putBoolean("is_multi_mode", true),
            1
        )
    }

    private fun onSubmitClicked(view: View) {
        // An empty selection is refused before the confirm dialog is shown.
        if (securitiesList.isEmpty()) {
            showMessage(getString(R.string.please_select_instrument))
            return
        }
        confirmSave()
    }

    private fun onRemoveSecurity(
        securityItem: Security,
        b: ChangeBrokerRequestBinding,
        view: View
    ) {
        // The whole chip row is rebuilt rather than removing just one view.
        securitiesList.remove(securityItem)
        refreshSecurityList(b)
    }

    private fun onDialogOkClicked(dialog: Dialog, view: View) {
        dialog.dismiss()
        // RESULT_OK tells the caller that a request was sent.
        setResult(RESULT_OK)
        finish()
    }

    private fun sendRequest() {
        // Only the ids of the selected securities are sent. An empty reply list counts as a
        // failure and shows a generic error instead of the results dialog.
        ChangeBrokerRepository()
            .changeBroker(SecurityIdListQuery(securitiesList.map { x -> x.id }))
            .enableLoading()
            .addHandler(ErrorLogger("addChangeBrokerRequestPage"))
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess {
                if (it.isNotEmpty()) {
                    showResults(it)
                } else {
                    showMessageRes(R.string.error_occurred)
                }
            }
    }

    private fun setupViews(b: ChangeBrokerRequestBinding) {
        setActionBarTitleRes(R.string.add_new_change_broker_request)

        // The description is read as text from a raw resource and turned into linked text.
        // LinkMovementMethod makes its links tappable.
        val inputStream = resources.openRawResource(R.raw.info_change_broker)
        b.descriptionTextView.text = inputStream.readText().htmlToLinkedText(1, R.color.dark, false)
        b.descriptionTextView.movementMethod = LinkMovementMethod()

        b.selectInstrumentButton.setOnClickListener(::onAddSecurityClicked)

        refreshSecurityList(b)

        b.submitButton.setOnClickListener {
            onSubmitClicked(it)
        }
    }

    private fun refreshSecurityList(b: ChangeBrokerRequestBinding) {
        // Clears and re-inflates every chip, so this has to be called after any change to
        // securitiesList.
        b.selectedInstrumentsFlexboxLayout.removeAllViews()

        for (security in securitiesList) {
            val binding = LayoutChipsItemBinding.inflate(layoutInflater)
            binding.removeImageView.setOnClickListener {
                onRemoveSecurity(security, b, it)
            }
            binding.titleTextView.text = security.name
            b.selectedInstrumentsFlexboxLayout.addView(binding.root)

            // Margins are set after addView because the root inflated without a parent has no
            // layout params until the Flexbox parent supplies them. The cast needs those params to
            // be MarginLayoutParams. Each chip gets 12 dp on its left and bottom.
            val layoutParams = binding.root.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(12.dpToPx(), 0, 0, 12.dpToPx())
            binding.root.layoutParams = layoutParams
        }

        b.emptyInstrumentList.setVisibilityState(
            securitiesList.isEmpty()
        )
    }

    private fun confirmSave() {
        DialogHelper.showConfirmDialog(
            context = this,
            description = getString(R.string.if_confirm_data_saved),
            onYes = { submitRequest() }
        )
    }

    private fun submitRequest() {
        sendRequest()
    }

    private fun showResultDialog(list: List<ChangeBrokerStatusDto>) {
        val b = ChangeBrokerResultBinding.inflate(layoutInflater)
        val dialog = DialogHelper.showViewDialog(this, b.root)
        dialog.setDialogSizePercent(85, 40)

        b.closeButton.setOnClickListener {
            onDialogOkClicked(dialog, it)
        }

        b.trustRequestRecyclerView.adapter =
            StatusAdapter().apply {
                submitList(list)
            }
    }

    private fun showResults(list: List<ChangeBrokerStatusDto>) {
        showResultDialog(list)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 1) {
                // Parse errors are swallowed. A failure while reading the outer array leaves the
                // old selection in place. A failure inside the loop comes after clear, so the
                // selection keeps only the items added so far and the chips are not redrawn.
                try {
                    val listType = object : TypeToken<ArrayList<SearchSecuritiesPage.SearchItem>>() {}.type
                    // The extra is passed through JSONArray before Gson reads it as a list of
                    // SearchItem objects.
                    val jsonArray = JSONArray(data.getStringExtra("list")).toString()
                    val securityItems: List<SearchSecuritiesPage.SearchItem> = Gson().fromJson(jsonArray, listType)
                    // The returned list replaces the selection rather than adding to it.
                    securitiesList.clear()
                    securityItems.forEach { security ->
                        val x = security.data.fromJson(Security::class.java, FieldNamingPolicy.IDENTITY)
                        securitiesList.add(x)
                    }

                    refreshSecurityList(binding)
                } catch (e: Exception) {
                    // Invalid results are ignored
                }
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val b = ChangeBrokerRequestBinding.inflate(layoutInflater)
        setContentView(b.root)

        setupViews(b)

        binding = b
    }

    /**
     * Declared inner so that rows can read securitiesList from the enclosing page.
     */
    inner class StatusAdapter() :
        ListAdapter<ChangeBrokerStatusDto, StatusAdapter.StatusViewHolder>(OrderDiffCallback()) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusViewHolder {
            val binding = ChangeBrokerResultItemBinding.inflate(
                parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater,
                parent,
                false
            )
            return StatusViewHolder(binding)
        }

        override fun onBindViewHolder(holder: StatusViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class StatusViewHolder(val itemBinding: ChangeBrokerResultItemBinding) :
            RecyclerView.ViewHolder(itemBinding.root) {

            fun bind(statusDto: ChangeBrokerStatusDto) {
                val u = itemBinding

                // result picks the color, text and icon together. True gives the positive color, a
                // success message and a check icon; false gives the negative color, a failure
                // message and a cancel icon.
                val color = ActivityProvider.getColor2(
                    if (statusDto.result) R.color.positiveColor else R.color.negativeColor
                )
                u.statusTextView.setTextColor(color)
                u.statusTextView.text = u.root.context.getString(
                    if (statusDto.result) R.string.success_request_save else R.string.not_success_request_save
                )
                u.statusImageView.setImageTint(color)
                u.statusImageView.setImageResource(
                    if (statusDto.result) R.drawable.icon_check_circle else R.drawable.icon_cancel
                )
                // Names come from the current selection; an id not found there shows "--".
                val security = securitiesList.firstOrNull { x -> x.id == statusDto.securityId }
                u.securityTitleTextView.text = security?.name ?: "--"
            }
        }
    }
}
