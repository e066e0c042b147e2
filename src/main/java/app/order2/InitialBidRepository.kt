/*
 * Fetches the list of initial bids, merges it into the reminder flags held by TradingSettings, and
 * looks up one bid there by its nscId. fetchBid reports the outcome once through a Result
 * callback, while refreshInitialBids only merges. Both write through the shared instance, so every
 * call updates the same settings.
 */
package app.order2

import android.content.Context
import app.data.repository.InitialBidService
import app.dto.InitialBid
import app.network.getErrorBodyField
import app.settings.TradingSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class InitialBidRepository {

    companion object {
        val instance = InitialBidRepository()
    }

    val client: TradingSettings
        get() = TradingSettings


    /**
     * The isin is compared with each stored reminder's nscId after the merge, so a match comes
     * from the merged reminders, not directly from the fetched list.
     */
    fun fetchBid(
        isin: String,
        context: Context,
        onCompletion: (Result<InitialBid>) -> Unit
    ) {

        val initialBidRepository = InitialBidService()

        initialBidRepository
            .initialBids
            .runOn(CoroutineScope(Dispatchers.IO), null)
            .onSuccess {
                instance.client.mergeReminderFlags(it)
                val initialBid = instance.client.getReminders().find { it.nscId == isin }
                // A missing bid gives InvalidBidError and an expired one gives BidEndTimeError,
                // both built with the given context for their messages.
                val result = when {
                    initialBid == null -> Result.failure(InitialBidError.InvalidBidError(context))
                    initialBid.isExpired -> Result.failure(InitialBidError.BidEndTimeError(context, initialBid))
                    else -> Result.success(initialBid)
                }
                onCompletion.invoke(result)
            }
            .onResult {
                // Any other failure reaches onCompletion as a plain Exception carrying the error
                // body's field text.
                onCompletion.invoke(Result.failure(Exception(it.getErrorBodyField())))
            }
    }

    /**
     * Has no failure handler, so an unsuccessful fetch is not reported to the caller.
     */
    fun refreshInitialBids() {
        val initialBidRepository = InitialBidService()

        initialBidRepository
            .initialBids
            .runOn(CoroutineScope(Dispatchers.IO), null)
            .onSuccess {
                instance.client.mergeReminderFlags(it)
            }
    }
}
