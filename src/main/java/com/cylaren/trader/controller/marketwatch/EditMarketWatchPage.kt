/*
 * Lets the user create a market watch or edit an existing one, with a name, instruments picked on
 * the search page and a flag to also include held assets. Without an "id" extra the form opens
 * empty. With one, the page loads assets and then the watch's instruments before building the
 * views, and each load's onResult callback finishes the page. Saving validates the form and sends
 * an add or edit query, chosen by whether the watch id is 0. It then stores the watch in
 * MarketWatchRepository and finishes with RESULT_OK. The marketWatch object is the shared state
 * that every view refresh reads and every add or remove changes.
 */
package com.cylaren.trader.controller.marketwatch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import activity.KeyboardAwareActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.*
import com.cylaren.trader.controller.search.SearchPage
import com.daimajia.swipe.SwipeLayout
import app.data.repository.AssetRepository
import app.data.repository.ErrorLogger
import app.settings.TradingSettings
import app.media.DialogHelper
import app.watch.MarketWatchRepository
import app.data.instrument.InstrumentRepository
import app.dto.AssetItem
import app.dto.MarketWatchDto as MarketWatch
import app.dto.MarketWatchQuery
import app.dto.StockInfo
import util.ViewUtils

class EditMarketWatchPage : KeyboardAwareActivity() {
    /**
     * Set once an "id" extra is read. It only picks the toolbar title; saving decides add versus
     * edit from marketWatch.id.
     */
    private var editMode = false
    /**
     * The delete-all toolbar icon. It stays null until setupToolbar runs, which is why
     * refreshInstruments uses a safe call when bindForm runs first.
     */
    private var deleteButtonView: View? = null
    /**
     * ISINs of held assets, filled only after loadAssets succeeds. In add mode it stays empty, so
     * the duplicate check in onActivityResult never matches an asset.
     */
    private var assetIds = listOf<String>()

    /**
     * Working copy that the form edits; edit mode replaces it with the stored watch. An id of 0
     * marks it as not yet saved.
     */
    private var marketWatch: MarketWatch = MarketWatch().apply {
        type = 1
    }

    private val instrumentLoader: InstrumentRepository = InstrumentRepository()

    private val marketWatchService: MarketWatchRepository = MarketWatchRepository()

    /**
     * Validation runs in this order: empty name first, then no instruments while the asset
     * checkbox is off. Each failure shows a message and sends nothing. For example, name "Tech"
     * with zero instruments and the box checked passes, and is sent with an empty
     * instrumentIdList.
     */
    private fun onSaveClicked(view: View) {
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.nameEditText).text.toString())) {
            showMessageRes(R.string.market_watch_name_empty_error)
            return
        }

        val includeAssetCheckBox = findViewById<AppCompatCheckBox>(R.id.includeAssetCheckBox)
        if (marketWatch.instruments.isEmpty() && !includeAssetCheckBox.isChecked) {
            showMessageRes(R.string.market_watch_instrument_empty_error)
            return
        }

        marketWatch.title = findViewById<EditText>(R.id.nameEditText).text.toString()
        marketWatch.includeAssetInstruments = includeAssetCheckBox.isChecked

        // A watch taken from the repository carries its server id and is edited. The default id 0
        // means a new watch, so WatchId is sent as null.
        val isEditMode = marketWatch.id != 0

        val query = MarketWatchQuery(
            title = marketWatch.title,
            instrumentIdList = marketWatch.instruments.map { it.instrumentId },
            includeAssetInstruments = marketWatch.includeAssetInstruments,
            WatchId = if (isEditMode) marketWatch.id else null
        )

        if (isEditMode) {
            updateMarketWatch(query)
        } else {
            addMarketWatch(query)
        }
    }

    private fun addMarketWatch(query: MarketWatchQuery) {
        marketWatchService.addMarketWatch(query)
            .addHandler(ErrorLogger("editMarketWatchPage"))
            .runOn(lifecycleScope, this)
            .onSuccess { saveAndFinish(it) }
    }

    private fun updateMarketWatch(query: MarketWatchQuery) {
        marketWatchService.editMarketWatch(query)
            .addHandler(ErrorLogger("editMarketWatchPage"))
            .runOn(lifecycleScope, this)
            .onSuccess { saveAndFinish(it) }
    }

    /**
     * id is the value delivered by the add or edit call. It is copied only into a new watch, so an
     * edited watch keeps its own id.
     */
    private fun saveAndFinish(id: Int) {
        if (marketWatch.id == 0) {
            marketWatch.id = id
        }
        MarketWatchRepository.upsertMarketWatch(marketWatch)
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Rows are plain labels built from the cached AssetRepository.assets. The layout is cleared
     * first so repeated calls do not duplicate rows.
     */
    private fun renderAssets() {
        findViewById<LinearLayout>(R.id.assetsLayout).removeAllViews()
        for (asset in AssetRepository.assets) {
            findViewById<LinearLayout>(R.id.assetsLayout).addView(createAssetView(asset))
        }
    }

    private fun createAssetView(asset: AssetItem): View {
        val view = inflateItem(R.layout.layout_market_watch_asset_item)
        view.findViewById<TextView>(R.id.nameTextView).text = asset.securityTitle
        return view
    }

    /**
     * Rebuilds every row from marketWatch.instruments, then hides the section title and the
     * delete-all icon when the list is empty.
     */
    private fun refreshInstruments() {
        findViewById<LinearLayout>(R.id.instrumentsLayout).removeAllViews()
        for (instrument in marketWatch.instruments) {
            findViewById<LinearLayout>(R.id.instrumentsLayout).addView(createInstrumentView(instrument) {
                removeInstrument(instrument)
            })
        }
        findViewById<TextView>(R.id.instrumentsTitle).setVisibilityState(marketWatch.instruments.isNotEmpty())
        deleteButtonView?.setVisibilityState(marketWatch.instruments.isNotEmpty())
    }

    /**
     * The remove icon only opens the swipe layout to reveal the delete button. The delete button
     * slides the row left by its own width over 300 ms, then removeRunnable runs.
     */
    private fun createInstrumentView(instrument: StockInfo, removeRunnable: Runnable): View {
        val view = inflateItem(R.layout.layout_market_watch_instrument_item)
        view.findViewById<TextView>(R.id.nameTextView).text = instrument.name

        view.findViewById<ImageView>(R.id.removeButton).setOnClickListener {
            view.findViewById<SwipeLayout>(R.id.swipeLayout).open()
        }

        view.findViewById<ImageView>(R.id.deleteButton).setOnClickListener {
            view.animate().translationX(-view.width.toFloat()).setDuration(300)
            // Remove the row once the slide-out animation has finished
            Handler().postDelayed(Runnable {
                removeRunnable.run()
            }, 300)
        }
        return view
    }

    /**
     * Removal matches by ISIN, then the whole list is redrawn so the title and delete-icon
     * visibility are recomputed.
     */
    private fun removeInstrument(instrument: StockInfo) {
        marketWatch.removeInstrument(instrument.isin)
        refreshInstruments()
    }

    /**
     * After confirmation this clears only the local list; nothing reaches the server until save.
     */
    private fun onDeleteAllClicked(view: View) {
        DialogHelper.showConfirmDialogRes(this, description = R.string.delete_all_instruments_confirm) {
            marketWatch.instruments.clear()
            refreshInstruments()
        }
    }

    private fun openSearchPage(view: View) {
        // Request code 1 with action "return". The chosen ISIN comes back in onActivityResult,
        // which does not check the request code.
        startActivityForResultWithBundleAndCode(SearchPage::class.java, BundleBuilder().putString("action", "return"), 1)
    }

    /**
     * Second step of the edit-mode load: fetches the watch's instruments by id, hides the loading
     * dialog, stores them and builds the views.
     */
    private fun loadInstruments() {

        instrumentLoader.getMarketWatchSimpleInstruments(marketWatch.id)
            .addHandler(ErrorLogger("editMarketWatchPage"))
            .runOn(lifecycleScope, this)
            .onSuccess { items ->
                DialogHelper.dismissLoading()
                marketWatch.instruments = items
                initViews()
            }
            .onResult {
                finish()
            }
    }

    /**
     * First step of the edit-mode load: shows the loading dialog and refreshes assets, zero
     * holdings included. It records their ISINs for the duplicate check, then chains into
     * loadInstruments.
     */
    private fun loadAssets() {
        DialogHelper.showLoading(this)
        AssetRepository().fetchAsset(hideZeroAssets = false, isLastPrice = true, calcByTotalShares = false)
            .addHandler(ErrorLogger("editMarketWatchPage"))
            .runOn(lifecycleScope, this)
            .onSuccess { _ ->
                assetIds = AssetRepository.assets.map { it.instrumentIsin }
                loadInstruments()
            }
            .onResult {
                DialogHelper.dismissLoading()
                finish()
            }
    }

    private fun setupSaveButton() {
        val saveLayout = findViewById<LinearLayout>(R.id.saveLayout)
        syncViewWithKeyboardChangeState(saveLayout)
        findViewById<CardView>(R.id.saveButton).setOnClickListener(::onSaveClicked)
    }

    private fun setupToolbar() {
        setActionBarTitleRes(if (editMode) R.string.edit_market_watch else R.string.add_market_watch)
        addLeftIcon(R.drawable.icon_add_white, ::openSearchPage)
        deleteButtonView = addLeftIcon(R.drawable.icon_delete_forever_white, ::onDeleteAllClicked)
        // Visibility is set here because refreshInstruments already ran in bindForm, before this
        // icon existed.
        deleteButtonView?.setVisibilityState(marketWatch.instruments.isNotEmpty())
    }

    /**
     * Runs once per page: directly in add mode, or after the instruments load in edit mode. Each
     * run of setupToolbar adds icons.
     */
    private fun initViews() {
        bindForm()
        setupToolbar()
        setupSaveButton()
    }

    private fun bindForm() {
        ViewUtils.setInputText(findViewById<EditText>(R.id.nameEditText), marketWatch.title)
        val includeAssetCheckBox = findViewById<AppCompatCheckBox>(R.id.includeAssetCheckBox)
        includeAssetCheckBox.isChecked = marketWatch.includeAssetInstruments
        // Asset rows show only while the include-assets box is checked, both at first bind and on
        // every toggle.
        findViewById<LinearLayout>(R.id.assetInstrumentsLayout).visibility = if (includeAssetCheckBox.isChecked) View.VISIBLE else View.GONE
        includeAssetCheckBox.setOnCheckedChangeListener { _, isChecked: Boolean ->
            findViewById<LinearLayout>(R.id.assetInstrumentsLayout).visibility = if (isChecked) View.VISIBLE else View.GONE
        }
        refreshInstruments()
        renderAssets()
    }

    /**
     * extras!! throws when the intent has no extras, and the catch treats that as add mode. getInt
     * returns 0 for a missing "id". An id not found in the repository keeps the default watch, yet
     * editMode is still set and the loads still run.
     */
    private fun readIntentExtras() {
        try {
            val id = intent.extras!!.getInt("id")
            if (MarketWatchRepository.findMarketWatch(id) != null) {
                marketWatch = MarketWatchRepository.findMarketWatch(id)!!
            }
            editMode = true
            startLoading()
        } catch (e: Exception) {
            initViews()
        }
    }

    private fun startLoading() {
        loadAssets()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_market_watch)
        readIntentExtras()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        if (data != null) {
            val isin = data.getStringExtra("isin") ?: return
            // A pick is rejected when its ISIN is already listed, or when assets are included and
            // it is a held asset. For example, with the box checked and a held asset's ISIN
            // returned, the repeat message shows.
            if (marketWatch.instruments.any { it.isin == isin } || (findViewById<AppCompatCheckBox>(R.id.includeAssetCheckBox).isChecked && assetIds.contains(isin))) {
                showMessageRes(R.string.this_instrument_is_repeated)
            } else {
                // The found StockInfo is given the returned isin so that later removal by ISIN
                // matches it. When findByIsin gives null nothing is added. The row is appended
                // without refreshInstruments, so the title and delete-icon visibility are not
                // recomputed here.
                val newItem = InstrumentRepository.findByIsin(isin)
                newItem?.isin = isin
                newItem?.let {
                    marketWatch.instruments.add(it)
                    findViewById<LinearLayout>(R.id.instrumentsLayout).addView(createInstrumentView(newItem) {
                        removeInstrumentFromEdit(newItem)
                    })
                }
            }
        }
    }

    /**
     * Same steps as removeInstrument, used for rows added from a search result.
     */
    private fun removeInstrumentFromEdit(newItem: StockInfo) {
        marketWatch.removeInstrument(newItem.isin)
        refreshInstruments()
    }
}
