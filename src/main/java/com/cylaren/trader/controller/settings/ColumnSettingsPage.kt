/*
 * Lets the user reorder the labels of a string array and choose how many of them are shown, saving
 * the result under a settings key passed in extras. Stored slots startIndex+i hold item ids, and a
 * separate divider count says how many leading items are visible. setupDragList merges these into
 * one list with the marker 100 at the divider. Dragging keeps the marker between minItems and
 * maxItems, saving writes the list back slot by slot, and reset rewrites the default order.
 * readExtras must succeed before initialize runs, since every later step reads the array id and
 * key.
 */
package com.cylaren.trader.controller.settings

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import app.context.ViewIds
import app.settings.TradingSettings
import app.ui.AnalyticsLogger
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView
import util.ViewUtils

class ColumnSettingsPage : BaseActivity() {
    /**
     * Resource id of the string array whose entries label the items; its length sets how many
     * slots are read and written.
     */
    private var arrayResId = 0
    private var settingName: String = ""
    /**
     * Offset added to each slot key and each stored item id; the adapter subtracts it again to
     * find the label.
     */
    private var startIndex = 0
    /**
     * Bounds on the divider position, that is, on how many items are shown; extras may override
     * both.
     */
    private var minItems: Int = 3
    private var maxItems: Int = 4
    private var isRowMode = false
    private var canReset = true

    private val settingsRepository: TradingSettings
        get() = TradingSettings

    /**
     * Shared with the adapter and the drag callbacks, and replaced by a new list on every
     * setupDragList call.
     */
    private var itemList: ArrayList<Int> = ArrayList()

    private fun readExtras(): Boolean {
        try {
            val extras = intent.extras!!
            arrayResId = extras.getInt("array")
            settingName = extras.getString("name") ?: ""
            minItems = extras.getInt("min", minItems)
            maxItems = extras.getInt("max", maxItems)
            if (extras.getBoolean("landscape"))
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            if (extras.containsKey("isRow")) {
                isRowMode = extras.getBoolean("isRow")
            }

            if (extras.containsKey("startIndex")) {
                startIndex = extras.getInt("startIndex")
            }

            if (extras.containsKey("canReset")) {
                canReset = extras.getBoolean("canReset")
            }
        } catch (e: Exception) {
            return false
        }

        return true
    }

    private fun updateTitle() {
        val titleTextView: TextView = findViewById(ViewIds.firstHeaderTextView)
        titleTextView.setText(if (isRowMode) R.string.selected_rows else R.string.selected_columns)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_column_settings)
        // Without valid extras the screen closes before any setup that needs the array id.
        if (!readExtras()) {
            finish()
            return
        }

        initialize()
    }

    private fun initialize() {
        setupDragList()
        setupToolbar()
        bindSaveButton()
        updateTitle()
    }

    private fun bindSaveButton() {
        val saveButton: CardView = findViewById(ViewIds.saveButton)
        saveButton.setOnClickListener(::onSaveClick)
    }

    private fun setupToolbar() {
        if (isRowMode)
            setActionBarTitleRes(R.string.rows_settings)
        else
            setActionBarTitleRes(R.string.columns_settings)

        if (canReset)
            // The reset icon is added only when the canReset extra is absent or true.
            addLeftIcon(R.drawable.icon_refresh_white, ::onResetClick)
    }

    private fun onResetClick(view: View) {
        // The instrument list keeps its first entry fixed, so its order starts at 1
        val skipFirst = this.settingName == "instrument_list_sort_v3.3.2"
        // This local shadows the field, so reset writes keys starting at 0 or 1 regardless of the
        // startIndex extra.
        var startIndex = 0
        val index = if (skipFirst)
            // For the fixed-first list, the divider shows as many items as allowed, capped by the
            // array length; maxItems 4 with 6 labels gives 4.
            minOf(maxItems, resources.getStringArray(arrayResId).size).also { startIndex = 1 }
        else
            minItems

        // In the other case, 5 labels with minItems 3 store divider 3, and slots 0..4 hold ids
        // 0..4.
        settingsRepository.setDivider(settingName, index)
        for (i in 0 until resources.getStringArray(arrayResId).size) {
            val newIndex = startIndex + i
            settingsRepository.setIntSetting(settingName, newIndex, newIndex)
        }

        // Rebuilds the list from the settings just written, so the view shows the default order.
        setupDragList()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSaveClick(view: View) {
        var dividerOffset = 0
        // The inclusive range covers the size labels plus the marker, which is exactly itemList's
        // length.
        for (i in 0..resources.getStringArray(arrayResId).size) {
            val pos = itemList[i]

            if (pos != 100) {
                // Before the marker, slot i gets the item; after it, the -1 offset closes the gap
                // the marker leaves, keeping the slots contiguous.
                settingsRepository.setIntSetting(settingName, startIndex + i + dividerOffset, pos)
            } else {
                // The marker's index equals the number of items above it. For example,
                // [2,0,1,100,3,4] with startIndex 0 writes slots 0..4 as 2,0,1,3,4 and divider 3.
                settingsRepository.setDivider(settingName, i)
                dividerOffset = -1
            }
        }

        // Keys other than these four log an empty type.
        val type = when (settingName) {
            "market_watch_landscape_table_order" -> "watch"
            "market_watch_table_order" -> "watch"
            "assets_portrait_table_order_v3.3.0.10" -> "asset_vertical"
            "assets_landscape_table_order_v3.3.0.10" -> "asset_horizontal"
            else -> ""
        }

        AnalyticsLogger.logWithParam(
            "setting_tableOrder_save",
            "type",
            type
        )

        onBackPressed()
    }

    private fun setupDragList() {
        itemList = ArrayList()

        for (i in 0 until resources.getStringArray(arrayResId).size) {
            // Each slot holds an item id, and the ids must be distinct because the adapter uses
            // them as stable ids.
            itemList.add(settingsRepository.getIntValue(settingName, startIndex + i))
        }

        // 100 marks the divider between shown and hidden items
        itemList.add(settingsRepository.getDivider(settingName), 100)
        val adapter = ColumnListAdapter(itemList)
        val mDragListView: DragListView = findViewById(ViewIds.dragListView)
        mDragListView.setLayoutManager(LinearLayoutManager(this))
        mDragListView.setAdapter(adapter, false)

        mDragListView.setDragListListener(object : DragListView.DragListListener {
            override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                // After each drop the marker is snapped back into range. With minItems 3, a marker
                // dropped at index 1 is reinserted at 3, which pulls two items above it.
                if (itemList.indexOf(100) < minItems) {
                    itemList.remove(100)
                    itemList.add(minItems, 100)
                    adapter.notifyDataSetChanged()
                    if (isRowMode)
                        showMessageRes(R.string.minimum_display_rows_message)
                    else
                        showMessage(
                            getString(
                                R.string.minimum_display_columns_message, minItems
                            )
                        )
                }
                // The upper bound uses the column message even in row mode.
                if (itemList.indexOf(100) > maxItems) {
                    itemList.remove(100)
                    itemList.add(maxItems, 100)
                    adapter.notifyDataSetChanged()
                    showMessage(getString(R.string.maximum_display_columns_message, maxItems))
                }
            }

            override fun onItemDragStarted(position: Int) {}

            override fun onItemDragging(itemPosition: Int, x: Float, y: Float) {}
        })
        mDragListView.setDragListCallback(object : DragListView.DragListCallback {
            override fun canDragItemAtPosition(dragPosition: Int): Boolean {
                // The marker itself cannot be picked up; only items move across it.
                return itemList[dragPosition] != 100
            }

            override fun canDropItemAtPosition(dropPosition: Int): Boolean {
                return true
            }
        })
        mDragListView.setDragEnabled(true)
        mDragListView.setScrollingEnabled(true)
        mDragListView.setCanDragHorizontally(false)
    }

    private inner class ColumnListAdapter(list: java.util.ArrayList<Int>) :
        DragItemAdapter<Int?, ColumnListAdapter.ColumnViewHolder>() {

        init {
            // The unchecked cast lets the Int list serve as the adapter's nullable-item list.
            setItemList(list as MutableList<Int?>)
        }

        override fun getUniqueItemId(position: Int): Long {
            // Item values double as stable ids, so the marker's id is 100.
            return (mItemList[position] as Int).toLong()
        }

        override fun getItemViewType(position: Int): Int {
            // Type 1 is the marker and type 2 is every label item; onCreateViewHolder picks the
            // layout from this.
            val item: Int? = getItemList()[position] as Int?
            return if (item == 100) 1 else 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColumnViewHolder {
            val layoutId =
                if (viewType == 1) R.layout.layout_column_settings_title_item else R.layout.layout_column_settings_item
            val view: View = ViewUtils.inflate(this@ColumnSettingsPage, layoutId)
            return ColumnViewHolder(view)
        }

        override fun onBindViewHolder(holder: ColumnViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            if (getItemViewType(position) != 1) {
                val text: TextView = holder.itemView.findViewById(ViewIds.titleTextView)
                // Stored ids are label indexes plus startIndex, so subtracting it gives the array
                // position.
                val pos = (getItemList()[position] as Int) - startIndex
                text.text = resources.getStringArray(arrayResId)[pos]
            } else {
                val text: TextView = holder.itemView.findViewById(ViewIds.titleTextView)
                // The marker row is a header for the hidden items below it.
                text.setText(if (isRowMode) R.string.other_rows else R.string.other_columns)
            }
        }

        /**
         * R.id.layout is the drag handle, and true lets a long press start the drag.
         */
        inner class ColumnViewHolder(view: View) : DragItemAdapter.ViewHolder(
            view, R.id.layout, true
        )

    }

    companion object
}
