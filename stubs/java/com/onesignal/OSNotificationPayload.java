// Stand-in for OneSignal's OSNotificationPayload (SDK 3.x): the push's additional data.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public final JSONObject additionalData;

    public OSNotificationPayload(JSONObject additionalData) {
        this.additionalData = additionalData;
    }
}
