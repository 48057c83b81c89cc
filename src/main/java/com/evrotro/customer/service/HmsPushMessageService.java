/*
 * Handles HMS push callbacks by logging each one and passing it on to the base class. onNewToken
 * stores the latest token in a static field, which getToken returns; it stays null until the first
 * callback.
 */
package com.evrotro.customer.service;

import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

/**
 * 华为推送服务
 */
public class HmsPushMessageService extends HmsMessageService {

    private static final String TAG = "HmsPushMessageService";

    /**
     * Shared by every instance and public, so callers may read it directly or through getToken.
     */
    public static String token;


    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived");
        super.onMessageReceived(message);
    }

    @Override
    public void onMessageDelivered(String s, Exception e) {
        Log.d(TAG, "onMessageReceived");
        super.onMessageDelivered(s, e);
    }

    /**
     * 动态获取华为推送的token
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken：" + token);
        // The class name is needed because the parameter shadows the static field.
        HmsPushMessageService.token = token;
        super.onNewToken(token);
    }

    public static String getToken() {
        return token;
    }
}
