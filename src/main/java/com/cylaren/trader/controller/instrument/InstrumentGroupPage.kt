/*
 * Lists the instruments of one sector in a three-column grid and opens the instrument page for the
 * one tapped. onCreate reads the sector id, title and isin from the intent extras. setupViews then
 * filters InstrumentRepository.getAll() down to that sector's Item rows and sets the action bar
 * title. ItemAdapter shows each Item's name and passes taps to a listener. The listener starts
 * InstrumentPage with openType 3, the isin and the sectorId, sets RESULT_OK and finishes this
 * page.
 */
package com.cylaren.trader.controller.instrument

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import activity.BaseActivity

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createGridLayoutManager
import com.cylaren.trader.controller.helper.extension.createIntent

import app.data.instrument.InstrumentRepository

import app.context.ViewIds

class InstrumentGroupPage : BaseActivity() {
    /**
     * Holds only what a row shows (name) and what a tap passes on (isin).
     */
    data class Item(val name: String, val isin: String)

    private var sectorTitle: String? = null
    private var sectorId: Int? = null
    private var isin: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instrument_group)
        if (!loadIntentExtras())
            finish()
        setupViews()
    }

    private fun setupViews() {
        populateSectorList()
        updateTitle()
    }

    private fun loadIntentExtras(): Boolean {
        try {
            // Bundle.getInt returns 0 for a missing key and getString returns null. So only a
            // missing extras bundle throws on !! and makes this return false.
            sectorId = intent.extras!!.getInt("sectorId")
            sectorTitle = intent.extras!!.getString("sectorTitle")
            isin = intent.extras!!.getString("isin")
            return true
        } catch (e: Exception) {
            return false
        }
    }

    private fun updateTitle() {
        // group_param is a format string that takes the sector title as its argument.
        val groupText = getString(R.string.group_param, sectorTitle)
        setActionBarTitle(groupText)
    }

    private fun populateSectorList() {
        // Keeps instruments whose sectorId equals the one from the extras, in the order the
        // repository returns them.
        val items = InstrumentRepository.getAll()
            .filter { it.sectorId == sectorId }
            .map { Item(it.name, it.isin) }

        findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = createGridLayoutManager(3)
            adapter = ItemAdapter(items) { stock ->
                val bundle = bundleOf(
                    "openType" to 3,
                    "isin" to stock.isin,
                    "sectorId" to sectorId
                )
                startActivity(this@InstrumentGroupPage.createIntent(InstrumentPage::class.java, bundle))
                // RESULT_OK reaches an activity that started this page for a result.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private inner class ItemAdapter(
        private val items: List<Item>,
        private val listener: (Item) -> Unit
    ) : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Holders are recycled, so the click listener is set again on every bind. That way a
             * tap always reports the item currently shown.
             */
            fun bind(item: Item, listener: (Item) -> Unit) {
                itemView.findViewById<TextView>(ViewIds.nameTextView).text = item.name
                itemView.findViewById<ConstraintLayout>(ViewIds.itemContainer).setOnClickListener {
                    listener(item)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_recent_frequent_item, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bind(items[position], listener)
        }

        override fun getItemCount(): Int = items.size
    }
}
