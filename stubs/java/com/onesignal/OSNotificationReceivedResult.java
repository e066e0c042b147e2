// Stand-in for OneSignal's OSNotificationReceivedResult (SDK 3.x): the received push's payload.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationReceivedResult {
    public final OSNotificationPayload payload;

    public OSNotificationReceivedResult(JSONObject additionalData) {
        payload = new OSNotificationPayload(additionalData);
    }
}
