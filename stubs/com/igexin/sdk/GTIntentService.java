/*
 * Stand-in for the Getui SDK's intent service base: the SDK calls onNotificationMessageArrived
 * on the app's subclass when a notification arrives.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTNotificationMessage;

public class GTIntentService extends Service {
    public void onNotificationMessageArrived(Context context, GTNotificationMessage message) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
