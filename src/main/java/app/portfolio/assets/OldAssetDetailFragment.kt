/*
 * Shows the detail screen for one held asset, found by the ISIN in the fragment arguments, and
 * binds its rounded figures into text views. onRefresh runs in a fixed order: load the arguments,
 * bind the data, build the toolbar, attach the click listeners, then show the eye-button showcase.
 * The showcase relies on infoButton, which setupToolbar assigns. Pull-to-refresh refetches assets
 * using the current trading settings, then re-reads the asset and rebinds the views. The open type
 * and ISIN list from the arguments decide where the instrument button goes.
 */
package app.portfolio.assets

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.data.instrument.InstrumentRepository
import app.data.repository.AssetRepository
import app.data.repository.ErrorLogger
import app.dto.AssetItem
import app.settings.TradingSettings
import app.ui.AnalyticsLogger
import app.ui.ColumnFragment
import app.media.DialogHelper
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.asset.MicroTransactionsPage
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.showCircleShowcase
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.cylaren.trader.controller.message.MessagesPage
import com.cylaren.trader.controller.search.SearchPage
import co.belnetro.helper.ui.fragment.BaseFragment
import kotlin.math.roundToLong
import kotlinx.android.synthetic.main.fragment_old_asset_detail.*

class OldAssetDetailFragment : ColumnFragment() {

    // Stays an empty AssetItem until an ISIN from the arguments matches an asset in
    // AssetRepository.
    var portfolio = AssetItem()
    // Set by setupToolbar and read with !! in showEyeTutorial, so it must be assigned before the
    // showcase runs.
    var infoButton: View? = null
    // Any value other than OPEN_TYPE_DEFAULT turns the instrument button into a back action.
    var openType = 0
    var isinList: List<String> = emptyList()

    override fun getLayoutId(): Int = R.layout.fragment_old_asset_detail

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        return view
    }

    // Returns false if the ISIN argument is missing (the !! throw is caught), if no asset matches,
    // or on any other exception. When no asset matches, the method returns before reading the open
    // type and ISIN list, so those fields keep their earlier values.
    private fun loadAssetFromArguments(): Boolean {
        try {
            val isin = requireArguments().getString(EXTRA_ISIN)!!
            portfolio = AssetRepository.findAsset(isin) ?: return false
            openType = requireArguments().getInt(EXTRA_OPEN_TYPE, OPEN_TYPE_DEFAULT)
            isinList = requireArguments().getStringArrayList(EXTRA_ISIN_LIST) ?: emptyList()
            return true
        } catch (e: Exception) {
            return false
        }
    }

    private fun setupToolbar() {
        setActionBarTitle(portfolio.getTrimmedCompanyName())

        addLeftActionBarItem(R.drawable.icon_search_white) { startActivity2(SearchPage::class.java) }

        // Kept so the showcase tutorial can point at it
        infoButton = addLeftActionBarItem(R.drawable.icon_eye_white) {
            AnalyticsLogger.logWithParam("info_button_clicked", "source", "portfolio_detail")
            // The instrument lookup can miss, in which case the bundle carries a null name.
            val stockInfo = InstrumentRepository.findByIsin(portfolio.instrumentIsin)
            val bundle = bundleOf(
                "securityId" to portfolio.securityId,
                "name" to stockInfo?.name
            )
            val flags = emptyList<Int>()
            // Opens the micro-transactions page with the asset's securityId and the instrument
            // name.
            startActivity(requireContext().createIntent(MicroTransactionsPage::class.java, bundle))
        }
    }

    override fun onRefresh() {
        loadAssetFromArguments()
        bindPortfolioData()
        setupToolbar()
        setupClickListeners()
        // This call must come after setupToolbar, because it dereferences infoButton with !!.
        showEyeTutorial()
    }

    private fun setupClickListeners() {
        // With a non-default open type the button navigates back instead
        viewInstrumentButton.setOnClickListener {
            // In default mode, with no ISIN list the instrument page opens with openType 1.
            // Otherwise the page gets the whole list plus the selected ISIN, with openType 2.
            if (openType == OPEN_TYPE_DEFAULT) {
                if (isinList.isEmpty()) {
                    startActivityWithBundle(
                        InstrumentPage::class.java,
                        BaseFragment.ArgsBuilder()
                            .putString("isin", portfolio.instrumentIsin)
                            .putInt("openType", 1)
                    )
                } else {
                    // Pass the ISIN list along with the selected ISIN
                    val intent = Intent(activity, InstrumentPage::class.java)
                    // The list is copied into an ArrayList because putStringArrayListExtra accepts
                    // only that type.
                    intent.putStringArrayListExtra("isin_list", ArrayList(isinList))
                    intent.putExtra("isin", portfolio.instrumentIsin)
                    intent.putExtra("openType", 2)
                    startActivity(intent)
                }
            } else {
                activity?.onBackPressed()
            }
        }

        viewMessagesButton.setOnClickListener {
            // The messages page is opened pre-filtered by the instrument name, or by an empty
            // string when the ISIN is unknown. keepSearch asks it to keep that search text.
            AnalyticsLogger.logWithParam("messages_page_opened", "source", "portfolio_detail")
            val extras = BaseFragment.ArgsBuilder()
                .putString(
                    "searchText",
                    InstrumentRepository.findByIsin(portfolio.instrumentIsin)?.name ?: ""
                )
                .putBoolean("keepSearch", true)
            startActivityWithBundle(MessagesPage::class.java, extras)
        }
    }

    private fun bindPortfolioData() {
        // Skips binding when the synthetic view lookup finds no layout, for example when the view
        // has not been created.
        if (swipeLayout == null) {
            return
        }
        swipeLayout.isRefreshing = false
        swipeLayout.setOnRefreshListener { this.refreshData() }

        // A lastUpdated value of -1 leaves the update-time row in its layout-defined visibility.
        // Any other value shows the formatted time.
        if (AssetRepository.lastUpdated != -1L) {
            updateLayout.visibility = View.VISIBLE
            updateTimeTextView.text = AssetRepository.formatLastUpdated()
        }

        // Money values are rounded to the nearest Long before display; for example, a gain of
        // 1234.5 is shown as 1235.
        DialogHelper.setLongColored(
            calculatedGainTextView,
            portfolio.calculatedGain.roundToLong(),
            false
        )
        DialogHelper.setLongText(
            calculatedHeadLinePriceTextView,
            portfolio.calculatedHeadLinePrice.roundToLong(),
            false
        )
        DialogHelper.setDoubleColored(
            calculatedGainPercentTextView,
            portfolio.calculatedGainPercent
        )

        // The percent sign is appended only after setDoubleColored has written the number, so it
        // must stay after that call.
        calculatedGainPercentTextView.text =
            calculatedGainPercentTextView.text.toString() + "%"

        manualTransactionLayout.setVisibilityState(portfolio.hasManualTransaction)
        // The manual count is all shares minus the on-time shares; for example, 100 held with 80
        // on time gives 20.
        val manualTransactionCount = portfolio.numberOfShares - portfolio.csdiOnTimeNumberOfShares
        DialogHelper.setLongText(
            manualTransactionCountTextView,
            manualTransactionCount,
            false
        )

        DialogHelper.setLongText(
            numberOfSharesTextView,
            portfolio.numberOfShares,
            false
        )
        DialogHelper.setLongText(
            csdiOnTimeNumberOfSharesTextView,
            portfolio.csdiOnTimeNumberOfShares,
            false
        )

        DialogHelper.setLongText(
            calculatedTodayCostTextView,
            portfolio.calculatedTodayCost.roundToLong(),
            false
        )
        DialogHelper.setLongText(
            calculatedAssetCostTextView,
            portfolio.calculatedAssetCost.roundToLong(),
            false
        )
        DialogHelper.setLongText(
            calculatedTodayPriceTextView,
            portfolio.calculatedTodayPrice.roundToLong(),
            false
        )
        DialogHelper.setLongText(
            calculatedAverageBuyPriceTextView,
            portfolio.calculatedAverageBuyPrice.roundToLong(),
            false
        )
        DialogHelper.setLongText(
            cashGainTextView,
            portfolio.cashGain.roundToLong(),
            false
        )
    }

    // The current data is bound first, which also resets the refresh indicator; the spinner is
    // then shown until the fetch ends.
    private fun refreshData() {
        bindPortfolioData()
        swipeLayout.isRefreshing = true
        // The three settings flags are read on each refresh, so changes to them apply to the next
        // fetch.
        AssetRepository()
            .fetchAsset(
                TradingSettings.isHideZeroAssets(),
                TradingSettings.isCalcByLastPrice(),
                TradingSettings.isCalcByTotalShares()
            )
            .runOn(lifecycleScope, requireActivity())
            .addHandler(ErrorLogger("oldAssetDetailFragment"))
            .enableErrorToast()
            .onSuccess {
                // The asset is looked up again after the fetch so the rebind shows the refreshed
                // figures.
                loadAssetFromArguments()
                bindPortfolioData()
            }
            .onFinished { swipeLayout?.isRefreshing = false }
    }

    private fun showEyeTutorial() {

        // The string key identifies this showcase, separately from its description text.
        showCircleShowcase(
            infoButton!!,
            R.string.showcase_asset_detail_eye_description,
            "showcase_asset_detail_eye_button"
        )
    }

    companion object {
        /**
         * These keys must match the extras the launching screen puts into the arguments.
         */
        private const val EXTRA_ISIN = "isin"
        private const val EXTRA_OPEN_TYPE = "openType"
        private const val EXTRA_ISIN_LIST = "isin_list"
        /**
         * Used both as the fallback when the open-type argument is absent and as the value that
         * enables forward navigation.
         */
        private const val OPEN_TYPE_DEFAULT = 0
    }

}
