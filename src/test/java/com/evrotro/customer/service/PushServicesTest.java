/*
 * Checks that the HMS service keeps the newest token, and that the notification handler raises the
 * shared counter and the launcher badge only for a listed brand while no foreground process is
 * reported. Each test starts from a counter of 0 with the badge provider registered, so the badge
 * can be read back.
 */
package com.evrotro.customer.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.igexin.sdk.message.GTNotificationMessage;

import launcher.LauncherBadgeProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MyGTIntentService getui;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(LauncherBadgeProvider.class, LauncherBadgeProvider.AUTHORITY);
        // receiveCount is static and shared across tests, so it is reset before each one.
        CustomFcmPushService.receiveCount = 0;
        getui = Robolectric.setupService(MyGTIntentService.class);
    }

    @Test
    public void hmsKeepsTheNewestToken() {
        HmsPushMessageService hms = Robolectric.setupService(HmsPushMessageService.class);
        hms.onNewToken("first");
        hms.onNewToken("second");
        assertEquals("second", HmsPushMessageService.getToken());
    }

    @Test
    public void getuiRaisesBadgeOnListedBrandInBackground() {
        // Brands in upper and lower case both count, so the counter reaches 2 and the badge shows
        // 2.
        arrive("HONOR", false);
        arrive("huawei", false);
        assertEquals(2, CustomFcmPushService.receiveCount);
        assertEquals(Integer.valueOf(2), LauncherBadgeProvider.badge(app.getPackageName()));
    }

    @Test
    public void getuiLeavesBadgeInForegroundOrOnOtherBrand() {
        arrive("huawei", true);
        arrive("samsung", false);
        // Neither a foreground arrival on a listed brand nor a background one on an unlisted brand
        // changes anything; no badge was ever set, so it reads null.
        assertEquals(0, CustomFcmPushService.receiveCount);
        assertEquals(null, LauncherBadgeProvider.badge(app.getPackageName()));
    }

    private void arrive(String brand, boolean foreground) {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        // Foreground means the main process is listed at IMPORTANCE_FOREGROUND; background means
        // an empty process list.
        ActivityManager.RunningAppProcessInfo main = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        main.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(foreground ? Collections.singletonList(main) : Collections.emptyList());
        getui.onNotificationMessageArrived(getui, new GTNotificationMessage());
    }
}
