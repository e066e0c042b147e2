// Stand-in for OneSignal's OSNotificationOpenedResult (SDK 4.x): the push the user tapped.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenedResult {
    private final OSNotification notification;

    public OSNotificationOpenedResult(JSONObject additionalData) {
        notification = new OSNotification(additionalData);
    }

    public OSNotification getNotification() {
        return notification;
    }
}
