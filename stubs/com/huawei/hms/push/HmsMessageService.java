/*
 * Stand-in for HMS Core's push service base: HMS Core binds the app's subclass and calls these
 * callbacks; the base does nothing with them.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onMessageDelivered(String messageId, Exception exception) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
