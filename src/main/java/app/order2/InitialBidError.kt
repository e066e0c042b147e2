/*
 * Builds the user-facing text for failures when an initial bid cannot be used, reading string
 * resources through the stored Context each time message is read.
 */
package app.order2

import android.content.Context
import app.dto.InitialBid
import com.cylaren.asatrader.R

/**
 * Subclasses Throwable so instances can be wrapped in Result.failure; the held Context is used
 * only to look up strings.
 */
sealed class InitialBidError(val context: Context) : Throwable() {

    class InvalidBidError(context: Context) : InitialBidError(context)

    class BidEndTimeError(
        context: Context,
        val initialBid: InitialBid
    ) : InitialBidError(context)

    override val message: String
        get() {
            return  when(this){
                is InvalidBidError -> context.getString(R.string.selected_initial_bid_is_not_valid)
                is BidEndTimeError -> {
                    // If both flags are set, isSpecialProfile wins and the label is under_writing.
                    val ipoType =
                        context.getString(
                            if(initialBid.isSpecialProfile)
                                R.string.under_writing
                            else if(initialBid.isRegularRelease)
                                R.string.ipo_combined_title
                            else
                                R.string.ipo_title
                        )
                    // The label and the instrument name fill the format string's arguments in that
                    // order.
                    context.getString(R.string.initial_bid_end_time_error, ipoType, initialBid.instrumentName )
                }
            }
        }
}
