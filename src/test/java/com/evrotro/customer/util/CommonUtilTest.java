/*
 * Checks CommonUtil against Robolectric shadows: the wake lock is taken only for a screen that is
 * not interactive, the shared receive counter, a foreground check that ignores a foreground :push
 * process, meta values read back after being set, and the popups. For the popups, the permission
 * popup shows and closes, and a second custom popup replaces the first and keeps its own timer.
 */
package com.evrotro.customer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrotro.customer.R;
import com.evrotro.customer.service.CustomFcmPushService;

import io.dcloud.application.DCLoudApplicationImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void wakeUpScreenWakesOnlyADarkScreen() {
        new DCLoudApplicationImpl(app);
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        power.setIsInteractive(true);
        CommonUtil.wakeUpScreen();
        // An interactive screen leaves no wake lock.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        power.setIsInteractive(false);
        CommonUtil.wakeUpScreen();
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void receiveCountIsClearedSetAndAdded() {
        CommonUtil.setReceiveCount(4);
        CommonUtil.addReceiveCount();
        // Setting 4 and then adding one gives 5.
        assertEquals(5, CustomFcmPushService.receiveCount);
        CommonUtil.clearReceiveCount();
        assertEquals(0, CustomFcmPushService.receiveCount);
    }

    @Test
    public void onlyTheForegroundMainProcessCounts() {
        ActivityManager.RunningAppProcessInfo push = new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":push", 2, null);
        push.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager.RunningAppProcessInfo main = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        main.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Arrays.asList(push));
        // A foreground process named package:push does not count; only a process named exactly
        // after the package does.
        assertFalse(CommonUtil.isRunningForeground(app));
        shadowOf(manager).setProcesses(Arrays.asList(push, main));
        assertTrue(CommonUtil.isRunningForeground(app));
    }

    @Test
    public void metaValueReadsBackWhatWasSet() {
        new DCLoudApplicationImpl(app);
        CommonUtil.setMetaValue("channel", "store");
        assertEquals("store", CommonUtil.getMetaValue("channel"));
    }

    @Test
    public void permissionPopupShowsLastMatchAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonUtil util = new CommonUtil();
        util.showPermissionPopup(activity, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA});
        assertTrue(util.popupWindow.isShowing());
        TextView text = util.popupWindow.getContentView().findViewById(R.id.text);
        // The text begins with the phone-call label although CAMERA was also passed, later in the
        // array.
        assertTrue(text.getText().toString().startsWith("拨打电话"));
        util.closeCustomPopup();
        assertFalse(util.popupWindow.isShowing());
    }

    @Test
    public void secondPopupDismissesTheFirstAndKeepsItsOwnTimer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonUtil util = new CommonUtil();
        util.showCustomPopup(activity, "first");
        PopupWindow first = util.popupWindow;
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        util.showCustomPopup(activity, "second");
        // Showing the second popup 20 s after the first dismisses the first.
        assertFalse(first.isShowing());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // Another 15 s later the second popup, now 15 s old, is still showing, so its timer
        // started when it was shown.
        assertTrue(util.popupWindow.isShowing());
    }
}
