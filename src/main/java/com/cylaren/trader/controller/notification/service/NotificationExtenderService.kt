package com.cylaren.trader.controller.notification.service

import analytics.PayloadParser
import com.onesignal.z
import com.onesignal.z0

class NotificationExtenderService : z() {

    override fun l(receivedResult: z0): Boolean {
        // A null payload returns false; otherwise the result is true exactly when the parser
        // returns null.
        val json = receivedResult.c.f ?: return false
        val firebaseProjectId = PayloadParser.parse(json)
        return (firebaseProjectId == null)
    }

}
