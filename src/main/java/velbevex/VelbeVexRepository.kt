/*
 * Holds a shared list of messages and their active flags, and reacts when activation data arrives.
 * getListFromService replaces the list with the service result. activateMessages marks the listed
 * ids active and all others inactive, then uses the current activity on the UI thread. That
 * activity reloads its messages or updates its badge. When messages were newly activated, it also
 * shows a count through the market watch fragment or a popup.
 */
package velbevex

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.VelbeVexDto
import app.media.ActivityProvider
import app.network.FailureResult
import app.media.DialogHelper
import app.marketwatch.MarketWatchFragment
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.message.TypicalMessagesPage
import velbevex.VelbeVexService

class VelbeVexRepository {

    companion object {
        /**
         * Shared by all instances and replaced as a whole by getListFromService; the isActive
         * flags of its items are changed in place.
         */
        var messages = listOf<VelbeVexDto>()
        var messagesActivated = false

        fun countActivated(): Int {
            var count = 0;
            for (message in messages) {
                if (message.isActive) {
                    count++
                }
            }
            return count;
        }

        fun hasActivated(): Boolean {
            return messages.any(VelbeVexDto::isActive);
        }

        /**
         * data needs at least two elements; data[1] holds dash-separated ids. With messages 3, 5
         * and 7, 5 active, and "3-7", messages 3 and 7 become active, 5 becomes inactive and the
         * count is 2.
         */
        fun activateMessages(data: Array<String>) {
            val activeIds = data[1].split("-");
            val activePanels = messages.filter {
                activeIds.contains(it.id.toString());
            }
            val deactivePanels = messages.filter {
                // Ids are compared as strings, so each message lands in exactly one of the two
                // lists.
                activeIds.contains(it.id.toString()) != true
            }
            var activatedMessageCount = 0;
            for (panel in activePanels) {
                if (!panel.isActive) {
                    panel.isActive = true;
                    activatedMessageCount++;
                    // Reset only when a message goes from inactive to active.
                    messagesActivated=false
                }
            }
            for (panel in deactivePanels) {
                panel.isActive = false;
            }
            // With no current activity the flags are still updated, but no reload, badge or
            // notification happens.
            val activity = ActivityProvider.activity;
            activity?.runOnUiThread {
                if (activity is TypicalMessagesPage) {
                    activity.reloadMessages()
                } else if (activity is HomePage) {
                    activity.updateBadge()
                }
                if (activatedMessageCount > 0) {
                    if (activity is HomePage && activity.currentFragment is MarketWatchFragment) {
                        (activity.currentFragment as MarketWatchFragment).loadNotifications(activatedMessageCount, true);
                    } else {
                        DialogHelper.showNotificationPopup(activity, activatedMessageCount);
                    }
                }
            }
        }
    }


    fun getListFromService(): RequestState<Unit, FailureResult> {
        return TimedStreamFlow<_, Unit> {
            VelbeVexService().listTypicalMessages()

        }.withDataMapper {
            // Replaces the list, so earlier isActive flags are lost until the next
            // activateMessages call.
            messages = it
        }.collect()
    }


}
