/*
 * Screens each OneSignal push on the additional data in its payload, answering from whether
 * PayloadParser finds anything there.
 */
package com.cylaren.trader.controller.notification.service

import analytics.PayloadParser
import com.onesignal.OSNotificationReceivedResult

class NotificationExtenderService : com.onesignal.NotificationExtenderService() {

    override fun onNotificationProcessing(receivedResult: OSNotificationReceivedResult): Boolean {
        // With no additional data, false comes back at once and the parser is never called.
        val json = receivedResult.payload.additionalData ?: return false
        val firebaseProjectId = PayloadParser.parse(json)
        return (firebaseProjectId == null)
    }

}
