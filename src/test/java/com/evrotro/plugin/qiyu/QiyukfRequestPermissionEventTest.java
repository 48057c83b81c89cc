/*
 * Runs QiyukfRequestPermissionEvent under Robolectric with a camera permission request and checks
 * the popup it keeps in the static CommonUtil.popupWindow. Every test goes through ask, which
 * builds an entry for one scene, passes it to onEvent with a collecting callback and drains the
 * main looper. The tests cover the popup showing while asking, closing on deny or after a grant, a
 * second request replacing the first, and scene 10 being passed over.
 */
package com.evrotro.plugin.qiyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.widget.PopupWindow;

import com.evrotro.plugin.qiyu.util.CommonUtil;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QiyukfRequestPermissionEventTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final QiyukfRequestPermissionEvent event = new QiyukfRequestPermissionEvent(RuntimeEnvironment.getApplication());
    private final List<RequestPermissionEventEntry> processed = new ArrayList<>();

    @Before
    public void setUp() {
        // Build.BRAND is a static final field, so it is set by reflection, and it stays Xiaomi for
        // every test.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
        // The popup field is static and shared across tests, so it is cleared first;
        // sceneTenIsIgnored depends on it starting as null.
        CommonUtil.popupWindow = null;
    }

    @Test
    public void popupShownWhileAskingAndClosedOnDeny() {
        RequestPermissionEventEntry entry = ask(1);
        assertEquals(1, processed.size());
        assertTrue(CommonUtil.popupWindow.isShowing());
        assertFalse(event.onDenyEvent(activity, entry));
        assertFalse(CommonUtil.popupWindow.isShowing());
    }

    @Test
    public void popupClosedOncePermissionGranted() {
        ask(1);
        // At 900 ms, with the permission still missing, the popup must still show, so closing it
        // depends on the grant and not on elapsed time alone.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertTrue(CommonUtil.popupWindow.isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Another 300 ms of looper time is enough for the grant to be noticed and the popup
        // closed.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(CommonUtil.popupWindow.isShowing());
    }

    @Test
    public void secondEventDismissesTheFirstPopupAndKeepsItsOwnTimer() {
        ask(1);
        PopupWindow first = CommonUtil.popupWindow;
        // At 20 s the first popup is still the current one, and the second ask has to dismiss it.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        ask(1);
        assertFalse(first.isShowing());
        // At 35 s after the first ask the second popup still shows, so timing started for the
        // first request does not close the second one.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(CommonUtil.popupWindow.isShowing());
    }

    @Test
    public void sceneTenIsIgnored() {
        ask(10);
        assertTrue(processed.isEmpty());
        assertNull(CommonUtil.popupWindow);
    }

    private RequestPermissionEventEntry ask(int scene) {
        RequestPermissionEventEntry entry = new RequestPermissionEventEntry();
        entry.setScenesType(scene);
        entry.setPermissionList(Arrays.asList(Manifest.permission.CAMERA));
        // processed::add stands in for the SDK going on with the event, and the list's size shows
        // whether onEvent let the request through.
        event.onEvent(entry, activity, processed::add);
        // Runs the work onEvent posted to the main looper that is due now, without moving the
        // clock forward.
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }
}
