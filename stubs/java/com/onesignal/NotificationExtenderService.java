// Stand-in for OneSignal's NotificationExtenderService (SDK 3.x; the project calls it by decompiler
// names): a service that hands each received push (extra "data", the push's additional data as
// JSON) to onNotificationProcessing, with only the members the app uses.
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {

    /** Returns true when the app handled the push itself, so nothing is shown. */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String data = intent == null ? null : intent.getStringExtra("data");
        try {
            // Result ignored; OneSignal shows the push when it is false.
            onNotificationProcessing(new OSNotificationReceivedResult(data == null ? null : new JSONObject(data)));
        } catch (JSONException ignored) {
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
