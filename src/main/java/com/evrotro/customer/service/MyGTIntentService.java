/*
 * Counts push notifications that arrive while the app is in the background on listed device
 * brands, and shows the running count as the launcher badge.
 */
package com.evrotro.customer.service;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.evrotro.customer.util.BadgeUtils;
import com.evrotro.customer.util.CommonUtil;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTNotificationMessage;

public class MyGTIntentService extends GTIntentService {
    @Override
    public void  onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
        Log.e("MyPush","通知到了："+msg.getContent());
        if (CustomFcmPushService.brandList.contains(Build.BRAND.toLowerCase())){
            if(!CommonUtil.isRunningForeground(this)){
                // Shared static counter, which CommonUtil's receive-count methods also reset and
                // change.
                CustomFcmPushService.receiveCount++;
                BadgeUtils.setCount(CustomFcmPushService.receiveCount,this);
            }
        }
    }
}
