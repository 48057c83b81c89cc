/*
 * Drives one run under Robolectric and prints each result; only the signature check computes a
 * verdict, and nothing is asserted. It first sets up the app, an activity, a keystore provider, a
 * badge provider and a fingerprint sensor with one enrolled finger. It then loads the plugin
 * module named in package.json and calls its script methods through call(), which saves each final
 * answer in last so that later steps can read values such as the public key. After that it feeds a
 * token to the HMS service, delivers a notification while the app is in the background, exercises
 * the CommonUtil helpers and replays a camera permission request.
 */
package com.evrotro.customer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrotro.customer.service.CustomFcmPushService;
import com.evrotro.customer.service.HmsPushMessageService;
import com.evrotro.customer.service.MyGTIntentService;
import com.evrotro.customer.util.CommonUtil;
import com.evrotro.plugin.qiyu.QiyukfRequestPermissionEvent;
import com.igexin.sdk.message.GTNotificationMessage;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.application.DCLoudApplicationImpl;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import keystore.AndroidKeyStoreProvider;
import launcher.LauncherBadgeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Plays the hosts once through every job (uni-app, HMS Core, Getui, the app, Qiyu) and prints what
 * comes back; run with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Created by reflection from package.json; call() invokes its methods.
     */
    private UniDestroyableModule module;
    /**
     * Holds the newest final answer, replaced on each invoke; progress answers leave it unchanged.
     */
    private JSONObject last;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Builds the application wrapper before any helper runs, as CommonUtilTest also does
        // before wakeUpScreen and the meta values.
        new DCLoudApplicationImpl(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidKeyStoreProvider.install();
        // Registers the badge provider under its authority so the badge set by the notification
        // handler can be read back.
        Robolectric.setupContentProvider(LauncherBadgeProvider.class, LauncherBadgeProvider.AUTHORITY);
        // Grants the permission and makes the shadow sensor report hardware with one enrolled
        // finger; BiometricModuleTest shows that getState reports the sensor unavailable once no
        // finger is enrolled.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        // uni-app: package.json names the module class; the host creates it and attaches the page.
        JSONObject plugin = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins").getJSONObject(0);
        // The named class needs a public no-argument constructor and must be a
        // UniDestroyableModule, or the cast throws.
        module = (UniDestroyableModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        // The module gets its context through this instance; BiometricModuleTest shows
        // signChallenge answers UNAVAILABLE when the context is not an Activity.
        module.mWXSDKInstance = new WXSDKInstance(activity);
        JSONObject scope = JSON.parseObject("{\"environment\":\"prod\",\"appCode\":\"customer\"}");
        call("getState", new JSONObject().fluentPut("scope", scope));
        // The answer carries a pending key whose unpadded base64url X.509 public key is read from
        // last and reused in every later step.
        call("createKeyPair", new JSONObject().fluentPut("scope", scope).fluentPut("subjectType", "CUSTOMER").fluentPut("subjectId", "1001"));
        String publicKey = last.getJSONObject("data").getString("publicKey");
        // Registers the key as credential 42, the id that every later signing request names.
        call("confirmEnrollment", new JSONObject().fluentPut("scope", scope).fluentPut("credentialId", "42").fluentPut("publicKey", publicKey));

        String requestId = UUID.randomUUID().toString();
        byte[] payload = payload(requestId);
        // With progress reporting on, the failed touch below arrives through invokeAndKeepAlive
        // and the success ends the call through invoke.
        call("signChallenge", signOptions(scope, requestId, payload, publicKey).fluentPut("reportAuthenticationProgress", true));
        sensor.authenticationFails();
        sensor.authenticationSucceeds();
        // Idling the main looper delivers the sensor callbacks before the signature is read from
        // last.
        shadowOf(Looper.getMainLooper()).idle();
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        // Decodes the public key as X.509 and checks the returned signature over the exact payload
        // bytes that were sent.
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKey))));
        verifier.update(payload);
        System.out.println("signature verified with the public key: "
                + verifier.verify(Base64.getUrlDecoder().decode(last.getJSONObject("data").getString("signature"))));
        String second = UUID.randomUUID().toString();
        // Leaves a second prompt running so that cancelAuthentication has a live requestId to
        // cancel.
        call("signChallenge", signOptions(scope, second, payload(second), publicKey));
        call("cancelAuthentication", new JSONObject().fluentPut("scope", scope).fluentPut("requestId", second));
        call("deleteKeyPair", new JSONObject().fluentPut("scope", scope).fluentPut("publicKey", publicKey).fluentPut("credentialId", "42"));
        // The credential has been deleted, so this getState is expected to show no credential.
        call("getState", new JSONObject().fluentPut("scope", scope));

        // HMS Core delivers a token to its service.
        Robolectric.setupService(HmsPushMessageService.class).onNewToken("hms-token-1");
        System.out.println("HMS token: " + HmsPushMessageService.getToken());

        // Getui: a notification on a huawei phone while the app is in the background.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "HUAWEI");
        // An empty process list makes the app look backgrounded, the case in which the handler
        // raises the counter and the badge (see PushServicesTest).
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        GTNotificationMessage message = new GTNotificationMessage();
        message.setContent("new reply");
        MyGTIntentService getui = Robolectric.setupService(MyGTIntentService.class);
        getui.onNotificationMessageArrived(getui, message);
        System.out.println("Getui: receiveCount " + CustomFcmPushService.receiveCount
                + ", launcher badge " + LauncherBadgeProvider.badge(app.getPackageName()));

        // The app's own helpers.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        CommonUtil.wakeUpScreen();
        System.out.println("wakeUpScreen wake lock: " + ShadowPowerManager.getLatestWakeLock());
        // Setting 5 and then adding one prints 6, and the clear that follows prints 0.
        CommonUtil.setReceiveCount(5);
        CommonUtil.addReceiveCount();
        System.out.println("counter after set 5 and add: " + CustomFcmPushService.receiveCount);
        CommonUtil.clearReceiveCount();
        System.out.println("counter after clear: " + CustomFcmPushService.receiveCount);
        System.out.println("isRunningForeground in background: " + CommonUtil.isRunningForeground(app));
        CommonUtil.setMetaValue("channel", "store");
        System.out.println("meta value channel: " + CommonUtil.getMetaValue("channel"));
        CommonUtil popups = new CommonUtil();
        popups.showPermissionPopup(activity, new String[]{Manifest.permission.CAMERA});
        System.out.println("permission popup showing: " + popups.popupWindow.isShowing());
        popups.closeCustomPopup();
        System.out.println("permission popup after close: " + popups.popupWindow.isShowing());

        // Qiyu asks for the camera on a xiaomi phone; the user grants it.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
        RequestPermissionEventEntry entry = new RequestPermissionEventEntry();
        entry.setScenesType(1);
        entry.setPermissionList(Arrays.asList(Manifest.permission.CAMERA));
        QiyukfRequestPermissionEvent event = new QiyukfRequestPermissionEvent(app);
        // The callback prints the scene type once the event is done; the idle that follows runs
        // any work posted to the main looper.
        event.onEvent(entry, activity, done -> System.out.println("Qiyu event processed, scene " + done.getScenesType()));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Qiyu popup showing: " + com.evrotro.plugin.qiyu.util.CommonUtil.popupWindow.isShowing());
        // Grants the camera and then advances the main looper by 300 ms so that delayed posts run
        // before the popup state is printed again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        System.out.println("Qiyu popup after grant: " + com.evrotro.plugin.qiyu.util.CommonUtil.popupWindow.isShowing());
        System.out.println("Qiyu onDenyEvent: " + event.onDenyEvent(activity, entry));
    }

    /** Calls an exposed module method as the uni-app host does, printing every answer. */
    private void call(String name, JSONObject options) throws Exception {
        // getMethod finds only a public method taking (JSONObject, JSCallback); any other name
        // throws NoSuchMethodException.
        Method method = module.getClass().getMethod(name, JSONObject.class, JSCallback.class);
        // Refuses methods that lack @UniJSMethod, so only methods the host could call from script
        // are reached.
        if (!method.isAnnotationPresent(UniJSMethod.class)) throw new IllegalStateException(name);
        method.invoke(module, options, new JSCallback() {
            @Override
            public void invoke(Object data) {
                // The cast assumes that every final answer is a JSONObject.
                last = (JSONObject) data;
                System.out.println(name + " -> " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Progress answers are only printed, so last keeps the previous final answer.
                System.out.println(name + " (progress) -> " + data);
            }
        });
    }

    /** signChallenge's options for credential 42. */
    private static JSONObject signOptions(JSONObject scope, String requestId, byte[] payload, String publicKey) {
        // Sends the payload as unpadded base64url together with the enrolled public key and
        // credential 42.
        return new JSONObject().fluentPut("scope", scope).fluentPut("requestId", requestId)
                .fluentPut("payloadBase64Url", base64Url(payload)).fluentPut("publicKey", publicKey).fluentPut("credentialId", "42");
    }

    /** The server's login challenge for the enrolled subject. */
    private static byte[] payload(String requestId) {
        byte[] nonce = new byte[32];
        // Each challenge gets a fresh 32-byte nonce from SecureRandom.
        new SecureRandom().nextBytes(nonce);
        // JSONObject(true) keeps insertion order, so the signed bytes hold these fields in this
        // order; expiresAt lies 60000 ms, one minute, ahead.
        return new JSONObject(true).fluentPut("version", 2).fluentPut("subjectType", "CUSTOMER")
                .fluentPut("subjectId", "1001").fluentPut("appCode", "customer").fluentPut("requestId", requestId)
                .fluentPut("nonce", base64Url(nonce)).fluentPut("expiresAt", System.currentTimeMillis() + 60000)
                .fluentPut("purpose", "LOGIN").fluentPut("credentialId", "42").toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private static String base64Url(byte[] bytes) {
        // Uses the URL-safe alphabet with padding removed: 4 bytes become 6 characters instead of
        // 8.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
