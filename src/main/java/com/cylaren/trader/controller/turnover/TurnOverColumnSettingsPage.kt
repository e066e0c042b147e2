/*
 * Lets the user reorder and show or hide the turnover columns, which come in two levels: group
 * columns in an outer drag list and, under each group, a nested drag list of its sub-columns.
 * Visibility is kept in two index sets shared by both adapters, which setupList fills from
 * TradingSettings before the adapters are built. Checking a group updates both sets for its whole
 * range, and sub-column toggles report back so the group box follows whether all its sub-columns
 * are hidden. The save button writes order and visibility back to TradingSettings, returns
 * RESULT_OK and finishes, and the companion functions read the same keys back.
 */
package com.cylaren.trader.controller.turnover

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.toggleVisibility
import com.woxthebox.draglistview.DragItemAdapter
import kotlinx.android.synthetic.main.activity_turnover_column_settings.*
import kotlinx.android.synthetic.main.layout_column_settings_group_item.view.*
import app.settings.TradingSettings
import util.ViewUtils

class TurnOverColumnSettingsPage : BaseActivity() {

    private val settingsStore get() = TradingSettings
    /**
     * Group indices whose check box is off; a group lands here when unchecked directly or when all
     * of its sub-columns are hidden.
     */
    private val hiddenGroupColumns = mutableSetOf<Int>()
    /**
     * Sub-column indices whose check box is off.
     */
    private val hiddenSubColumns = mutableSetOf<Int>()
    /**
     * Group indices in display order, so position i holds the group shown at row i; the save
     * button reads it to store the group order.
     */
    private var itemList: ArrayList<Int> = ArrayList()

    /** Shows a check box representing a group column and nested sub-columns belong to it */
    private inner class ListAdapter(list: ArrayList<Int>) : DragItemAdapter<Int, ListAdapter.GroupViewHolder>() {

        // One CheckAdapter per COLUMN_RANGES entry, indexed by group index rather than by display
        // position, so reordering groups does not reorder this list.
        val subAdapters: List<CheckAdapter>

        init {
            itemList = list
            subAdapters = COLUMN_RANGES.map { range ->
                CheckAdapter(range.mapTo(ArrayList()) {
                    // Each slot of the group's range is mapped to the sub-column stored in that
                    // slot, e.g. group 1 reads slots 7..15.
                    settingsStore.getIntValue("turnover_sub_columns_sort", it)
                })
            }
        }

        // Item values double as stable ids, so the values in one list must be distinct.
        override fun getUniqueItemId(position: Int) = mItemList[position].toLong()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            val view = ViewUtils.inflate(parent.context, R.layout.layout_column_settings_group_item)
            return GroupViewHolder(view)
        }

        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val item = itemList[position]

            // Every bind resets the row to collapsed with the arrow unrotated, which is what lets
            // the expand handler collapse other rows just by rebinding them.
            holder.itemView.checkBox.isChecked = item !in hiddenGroupColumns
            holder.itemView.expandDragListView.hide()
            holder.itemView.expandImageView.rotation = 0f
            holder.itemView.titleTextView.text = holder.itemView.resources.getStringArray(R.array.turnover_primary_columns)[item]

            holder.itemView.expandImageView.setOnClickListener {

                // close other expanded group on group expand
                for (i in itemList.indices) {
                    // notifyItemChanged rebinds each other row, and the bind above collapses it.
                    if (i != holder.adapterPosition) {
                        notifyItemChanged(i)
                    }
                }

                holder.itemView.expandImageView.rotation = if (holder.itemView.expandImageView.rotation == 0f) 180f else 0f
                holder.itemView.expandDragListView.toggleVisibility()
            }

            holder.itemView.checkBox.setOnClickListener {
                val checkBox = it as CheckBox
                if (!checkBox.isChecked) {
                    // Hide all columns belonging to this group
                    hiddenGroupColumns.add(item)
                    // Unchecking group 1, for example, hides sub-column indices 7 through 15 along
                    // with the group.
                    for (i in COLUMN_RANGES[item]) {
                        hiddenSubColumns.add(i)
                    }
                } else {
                    hiddenGroupColumns.remove(item)
                    for (i in COLUMN_RANGES[item]) {
                        hiddenSubColumns.remove(i)
                    }
                }

                // Rebinds the nested rows so their check boxes reread hiddenSubColumns.
                holder.itemView.expandDragListView.adapter.notifyDataSetChanged()
            }

            val subAdapter = subAdapters[item]
            // The callback is replaced on each bind, so it updates whichever holder was bound last
            // for this group; true means every sub-column of the group is hidden.
            subAdapter.setOnCheckedChange { checked ->
                holder.itemView.checkBox.isChecked = !checked
                if (checked) {
                    hiddenGroupColumns.add(item)
                } else {
                    hiddenGroupColumns.remove(item)
                }
            }

            holder.itemView.expandDragListView.setLayoutManager(LinearLayoutManager(holder.itemView.context))
            holder.itemView.expandDragListView.setAdapter(subAdapter, false)
            holder.itemView.expandDragListView.setDragEnabled(true)
            holder.itemView.expandDragListView.setScrollingEnabled(true)
            holder.itemView.expandDragListView.setCanDragHorizontally(false)
        }

        inner class GroupViewHolder(itemView: View) : DragItemAdapter.ViewHolder(
            itemView, R.id.layout, true
        )
    }

    /** Shows a check box with a title, typically representing an option */
    private inner class CheckAdapter(
        list: ArrayList<Int>,
        private var onCheckedChange: (Boolean) -> Unit = {}
    ) : DragItemAdapter<Int, CheckAdapter.CheckViewHolder>() {

        init {
            itemList = list
        }

        fun setOnCheckedChange(h: (Boolean) -> Unit) {
            onCheckedChange = h
        }

        override fun getUniqueItemId(position: Int) = mItemList[position].toLong()

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CheckViewHolder {
            val view = ViewUtils.inflate(parent.context, R.layout.layout_column_settings_check_item)
            return CheckViewHolder(view)
        }

        override fun onBindViewHolder(holder: CheckViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val item = itemList[position]

            holder.itemView.titleTextView.text = holder.itemView.resources.getStringArray(R.array.turnover_columns)[item]
            holder.itemView.checkBox.isChecked = item !in hiddenSubColumns

            holder.itemView.checkBox.setOnClickListener {
                val checkBox = it as CheckBox
                if (!checkBox.isChecked) {
                    hiddenSubColumns.add(item)
                } else {
                    hiddenSubColumns.remove(item)
                }
                // Reports true only when all of this group's sub-columns are hidden, which the
                // group adapter turns into an unchecked, hidden group.
                onCheckedChange(hiddenSubColumns.containsAll(itemList))
            }
        }

        inner class CheckViewHolder(itemView: View) : DragItemAdapter.ViewHolder(
            itemView, R.id.layout, true
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_turnover_column_settings)

        setupViews()
    }

    private fun setupViews() {
        setupList()
        setupTitle()
        setupSaveButton()
    }

    private fun setupList() {
        for (i in resources.getStringArray(R.array.turnover_primary_columns).indices) {
            // A group whose stored state is false starts unchecked; the same rule applies to
            // sub-columns below.
            val status = settingsStore.getBooleanSetting("turnover_group_columns_state", i)
            if (!status) {
                hiddenGroupColumns.add(i)
            }
        }

        for (i in resources.getStringArray(R.array.turnover_columns).indices) {
            val status = settingsStore.getBooleanSetting("turnover_sub_columns_state", i)
            if (!status) {
                hiddenSubColumns.add(i)
            }
        }

        // The hidden sets must be filled before the adapter is built, since binding reads them.
        itemList = ArrayList(getGroupColumns(this))
        val adapter = ListAdapter(itemList)

        dragListView.setLayoutManager(LinearLayoutManager(this))
        dragListView.setAdapter(adapter, false)
        dragListView.setDragEnabled(true)
        dragListView.setScrollingEnabled(true)
        dragListView.setCanDragHorizontally(false)
    }

    private fun setupTitle() {
        setActionBarTitleRes(R.string.columns_settings)
    }

    private fun setupSaveButton() {
        saveButton.setOnClickListener {
            // Group columns
            for (i in resources.getStringArray(R.array.turnover_primary_columns).indices) {
                // If group 2 was dragged to the top, itemList is [2, 0, 1, 3] and slot 0 stores 2,
                // so getGroupColumns later returns the same order.
                val item = itemList[i]
                settingsStore.setIntValue("turnover_group_columns_sort", i, item)
            }

            // Sub columns
            val subColumns = arrayListOf<Int>()
            val groupAdapter = dragListView.adapter as ListAdapter
            val groupSubColumns= groupAdapter.subAdapters
            // Concatenates sub-adapters by group index, not display order, so slots 0..6 always
            // hold group 0's sub-columns, slots 7..15 group 1's, and so on, matching how
            // ListAdapter and getSubColumns read them.
            for (i in itemList.indices) {
                subColumns.addAll(groupSubColumns[i].itemList)
            }
            for (i in resources.getStringArray(R.array.turnover_columns).indices) {
                // Relies on the ranges together covering every entry of turnover_columns,
                // otherwise subColumns is shorter than this loop.
                settingsStore.setIntValue("turnover_sub_columns_sort", i, subColumns[i])
            }

            // Group columns state
            for (i in resources.getStringArray(R.array.turnover_primary_columns).indices) {
                // Visibility is stored per index, independent of the order just saved.
                val status = !hiddenGroupColumns.contains(i)
                settingsStore.setBooleanSetting("turnover_group_columns_state", i, status)
            }

            // Sub columns state
            for (i in resources.getStringArray(R.array.turnover_columns).indices) {
                val status = !hiddenSubColumns.contains(i)
                settingsStore.setBooleanSetting("turnover_sub_columns_state", i, status)
            }

            // Visibility and order are written before RESULT_OK, so the caller can reload them on
            // return.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        // Sub-column index ranges belonging to each group column
        private val COLUMN_RANGES = arrayOf(
            0..6,
            7..15,
            16..21,
            22..25
        )

        private val store get() = TradingSettings

        /**
         * Returns group indices in stored display order; element i is the group saved at position
         * i.
         */
        fun getGroupColumns(context: Context): List<Int> =
            context.resources.getStringArray(R.array.turnover_primary_columns).indices
                .map { store.getIntValue("turnover_group_columns_sort", it) }

        /**
         * Flattens the sub-column order group by group in display order; with groups [1, 0, ...]
         * the first nine entries come from slots 7..15, then slots 0..6.
         */
        fun getSubColumns(context: Context): List<Int> =
            getGroupColumns(context).flatMap { i ->
                COLUMN_RANGES[i].map { store.getIntValue("turnover_sub_columns_sort", it) }
            }

        /**
         * Index is a sub-column index, not a display position.
         */
        fun isSubColumnVisible(index: Int): Boolean =
            store.getBooleanSetting("turnover_sub_columns_state", index)

        /** The sub-column index ranges of the groups, in group order. */
        fun getColumnGroups(): List<IntRange> = COLUMN_RANGES.toList()

    }

}
