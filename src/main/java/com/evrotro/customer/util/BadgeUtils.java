/*
 * Sends an unread count to the launcher's badge content provider by putting the package name, the
 * launcher activity's class name and the count into a Bundle for its change_badge call.
 */
package com.evrotro.customer.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * 桌面角标
 */
public class BadgeUtils {

    /**
     * Sets the app icon's unread badge on the huawei/honor launcher; a failure is only logged.
     */
    public static void setCount(int count, Context context) {
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // When the package has no launch intent or the intent has no component, the class
            // extra is null and the call still goes ahead.
            ComponentName launcher = launch == null ? null : launch.getComponent();
            Bundle extra = new Bundle();
            extra.putString("package", context.getPackageName());
            extra.putString("class", launcher == null ? null : launcher.getClassName());
            extra.putInt("badgenumber", count);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extra);
        } catch (Exception ex) {
            Log.e("BadgeUtils", "setCount: ", ex);
        }
    }
}
