// Stand-in for OneSignal's OSDeviceState (SDK 4.x): the player id OneSignal gave this install.
package com.onesignal;

public class OSDeviceState {
    private final String userId;

    public OSDeviceState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
