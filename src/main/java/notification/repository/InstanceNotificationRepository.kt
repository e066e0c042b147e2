/*
 * Handles instant notifications along two paths. parseMessage turns one pushed record, given as a
 * string array, into a Notification, merges its unread key through mergeUnread and refreshes
 * whichever screen is current. getMessages loads the full list from the API and passes the whole
 * unread set to saveUnread. Both paths track only types 1 and 3 as unread, keyed as "type|id".
 */
package notification.repository

import android.app.Activity
import app.api.NotificationApi
import app.data.repository.MessageRepository
import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.Notification
import app.login2.ProfileFragment
import app.media.ActivityProvider
import app.network.FailureResult
import app.media.DialogHelper
import com.cylaren.trader.controller.helper.extension.parseDate
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.message.MessagesPage
import java.util.Date

class InstanceNotificationRepository {

    companion object {
        fun parseMessage(data: Array<String>) {
            // Fields are read by fixed index, so the array needs at least ten entries. Entries 1
            // and 2 must parse as Long and Int, or NumberFormatException is thrown. toBoolean
            // gives true only for "true", ignoring case.
            val message = Notification(
                data[3],
                data[4],
                data[8].toBoolean(),
                data[7].toBoolean(),
                data[9],
                data[5],
                data[1].toLong(),
                data[2].toInt()
            )

            // For other types the set is empty, and mergeUnread is still called with it.
            val unreadIds = buildSet {
                if (arrayOf(1, 3).contains(message.notificationType)) {
                    add("${message.notificationType}|${message.notificationId}")
                }
            }
            MessageRepository.mergeUnread(unreadIds)

            // Nothing is refreshed when there is no current activity. runOnUiThread runs the UI
            // work on the main thread, at once if the caller is already on it.
            ActivityProvider.activity?.let { activity ->
                activity.runOnUiThread {
                    refreshActivity(activity, message)
                }
            }
        }

        private fun refreshActivity(activity: Activity, message: Notification) {
            // The HomePage and MessagesPage checks are independent, and the popup depends only on
            // instanceView, whichever page is showing.
            if (activity is HomePage) {
                activity.updateBadge()
                if(activity.currentFragment is ProfileFragment){
                    val fragment = activity.currentFragment as ProfileFragment
                    fragment.setupSejamSection()
                }
            }
            if (activity is MessagesPage) {
                activity.updateBadges()
                activity.showFragment()
            }
            // Show popup message based on instance view flag
            if (message.instanceView) {
                DialogHelper.addPopupMessage(message)
            }
        }
    }
    
    fun getMessages(): RequestState<List<Notification>, FailureResult> {
        return TimedStreamFlow<_, List<Notification>> {
            NotificationApi().getInstanceMessages()
        }
            .withDataMapper { messages ->
                val validMessages = messages.filter {
                    // Drops messages whose expiration date fails to parse (null) or is not after
                    // the current time.
                    it.expirationDate.parseDate()?.after(Date()) == true
                }
                val unread = validMessages
                    .filter { it.notificationType in arrayOf(1, 3) }
                    .map { "${it.notificationType}|${it.notificationId}" }
                // The unread set is built only from unexpired messages.
                MessageRepository.saveUnread(unread.toSet())
                validMessages
            }
            .collect()
    }
}
