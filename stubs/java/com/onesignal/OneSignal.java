// Stand-in for OneSignal's OneSignal entry point (SDK 4.x): getDeviceState and the open handler. Nothing
// registers with OneSignal's servers here, so there is no device state (null), as before the SDK has
// registered; a tapped push is handed to the open handler by handleNotificationOpen, as the SDK's open
// activity does.
package com.onesignal;

import org.json.JSONObject;

public class OneSignal {
    private static OSDeviceState deviceState;
    private static OSNotificationOpenedHandler openedHandler;

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public static OSDeviceState getDeviceState() {
        return deviceState;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    /** The user tapped a push carrying additionalData. */
    public static void handleNotificationOpen(JSONObject additionalData) {
        if (openedHandler != null) openedHandler.notificationOpened(new OSNotificationOpenedResult(additionalData));
    }
}
