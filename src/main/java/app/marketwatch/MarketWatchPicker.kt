package app.marketwatch

import android.app.Activity
import android.content.Context
import androidx.core.os.bundleOf
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.order.add.AddOrderPage
import com.cylaren.trader.controller.order.offline.AddOfflineOrderPage
import app.dto.MarketWatchDto
import app.dto.StockInfo
import app.media.DialogHelper
import app.watch.MarketWatchRepository

/**
 * Lists the user's own watch lists; picking one passes its id on.
 */
fun DialogHelper.showMarketWatchPicker(context: Context, instrument: StockInfo, onSelect: (Int) -> Unit) {
    // Only the user's own lists; the picked position indexes into this filtered list.
    val watches = MarketWatchRepository.watchList.filter { it.type == MarketWatchDto.USER_MARKET_WATCH }
    // Titles keep the order of watches, so position it maps straight back to watches[it].
    showListDialog(context, ArrayList(watches.map { it.title }), DialogHelper.OptionSelectListener { onSelect(watches[it].id) })
}

/** Lets the user choose an off-market order or an order in the market for [instrument] on [side] (1 buy, 2 sell). */
fun DialogHelper.showOnlineOfflineOrder(activity: Activity, instrument: StockInfo, side: Int, isLandscape: Boolean) =
    showOfflineOnlineSelector({
        // The off-market page also takes market and security ids, both as strings.
        activity.startActivity(activity.createIntent(AddOfflineOrderPage::class.java, bundleOf("instrument" to instrument.isin,
            "orderSide" to side, "marketId" to instrument.market.toString(), "securityId" to instrument.securityId.toString())))
    }, { openOnlineOrder(activity, instrument, side, isLandscape) })

/** Opens the order ticket of [instrument] on [side] (1 buy, 2 sell). */
fun DialogHelper.openOnlineOrder(activity: Activity, instrument: StockInfo, side: Int, isLandscape: Boolean) {
    // The order page gets only the ISIN and the side.
    activity.startActivity(activity.createIntent(AddOrderPage::class.java, bundleOf("instrument" to instrument.isin, "orderSide" to side)))
}
