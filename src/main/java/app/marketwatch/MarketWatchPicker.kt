package app.marketwatch

import android.content.Context
import app.dto.MarketWatchDto
import app.dto.StockInfo
import app.media.DialogHelper
import app.watch.MarketWatchRepository

/**
 * Lists the user's own watch lists; picking one passes its id on.
 */
fun DialogHelper.showMarketWatchPicker(context: Context, instrument: StockInfo, onSelect: (Int) -> Unit) {
    val watches = MarketWatchRepository.watchList.filter { it.type == MarketWatchDto.USER_MARKET_WATCH }
    showListDialog(context, ArrayList(watches.map { it.title }), DialogHelper.OptionSelectListener { onSelect(watches[it].id) })
}
