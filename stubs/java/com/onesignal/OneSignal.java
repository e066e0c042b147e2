// Stand-in for OneSignal's OneSignal entry point (SDK 4.x): only getDeviceState. Nothing registers
// with OneSignal's servers here, so there is no device state (null), as before the SDK has registered.
package com.onesignal;

public class OneSignal {
    private static OSDeviceState deviceState;

    public static OSDeviceState getDeviceState() {
        return deviceState;
    }
}
