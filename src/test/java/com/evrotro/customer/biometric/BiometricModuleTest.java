/*
 * Tests BiometricModule through its script-facing methods. Each call gets options with a fixed
 * scope and is answered through one shared callback, which files final answers in answers and
 * keep-alive answers in progress. setUp installs the keystore provider, grants the fingerprint
 * permission, gives the shadow sensor hardware and one enrolled finger, and attaches a module to a
 * new Activity. The enroll() and sign() helpers build on call() to create and register credential
 * 42 and to start login prompts for it, so most tests begin from a registered key.
 */
package com.evrotro.customer.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class BiometricModuleTest {
    /**
     * Final answers in arrival order; last() reads the newest and earlier ones are read by index.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    /**
     * Keep-alive answers, such as a failed match reported during a prompt.
     */
    private final List<JSONObject> progress = new ArrayList<>();
    private final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            progress.add((JSONObject) data);
        }
    };
    private ShadowFingerprintManager sensor;
    private BiometricModule module;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        module = attach(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void getStateReportsSensorAndCredential() {
        // Before any key exists the sensor reports available and credential is null.
        JSONObject empty = call(module::getState).getJSONObject("data");
        assertEquals(true, empty.get("available"));
        assertNull(empty.get("credential"));
        enroll(true);
        // Once no finger is enrolled, available turns false while the supported types and the
        // stored credential are still reported.
        sensor.setHasEnrolledFingerprints(false);
        JSONObject data = call(module::getState).getJSONObject("data");
        assertEquals(false, data.get("available"));
        assertEquals("[\"fingerPrint\"]", data.getJSONArray("supportedTypes").toJSONString());
        assertEquals("REGISTERED", data.getJSONObject("credential").getString("registrationState"));
        assertEquals("1001", data.getJSONObject("credential").getString("subjectId"));
    }

    @Test
    public void createKeyPairRecordsPendingKey() throws Exception {
        JSONObject data = call(module::createKeyPair, "subjectType", "CUSTOMER", "subjectId", "1001").getJSONObject("data");
        assertEquals("PENDING", data.getString("registrationState"));
        // Parsing the key as an X.509 EC public key throws on bad key bytes, which fails the test.
        KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(BiometricPayload.decode(data.getString("publicKey"))));
        assertEquals("PENDING", call(module::getState).getJSONObject("data").getJSONObject("credential").getString("registrationState"));
    }

    @Test
    public void confirmEnrollmentRegistersCredential() {
        String publicKey = enroll(false);
        JSONObject data = call(module::confirmEnrollment, "credentialId", "42", "publicKey", publicKey).getJSONObject("data");
        assertEquals("REGISTERED", data.getString("registrationState"));
        assertEquals("42", data.getString("credentialId"));
    }

    @Test
    public void signChallengeSignsPayloadAfterFingerprint() throws Exception {
        String publicKey = enroll(true);
        String requestId = UUID.randomUUID().toString();
        byte[] payload = payload(requestId);
        call(module::signChallenge, "requestId", requestId, "payloadBase64Url", BiometricPayload.encode(payload),
                "publicKey", publicKey, "credentialId", "42", "reportAuthenticationProgress", true);
        // One failed touch and then a success; the failure is reported as progress because
        // reportAuthenticationProgress is true.
        sensor.authenticationFails();
        sensor.authenticationSucceeds();
        // The final signing answer arrives only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FINGERPRINT_NOT_MATCHED", progress.get(0).getString("code"));
        JSONObject data = last().getJSONObject("data");
        assertEquals(requestId, data.getString("requestId"));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(BiometricPayload.decode(publicKey))));
        verifier.update(payload);
        // The signature must verify over the exact payload bytes with the public key returned at
        // enrollment.
        assertTrue(verifier.verify(BiometricPayload.decode(data.getString("signature"))));
    }

    @Test
    public void deleteKeyPairRemovesKeyAndRecord() {
        String publicKey = enroll(true);
        assertEquals("OK", call(module::deleteKeyPair, "publicKey", publicKey, "credentialId", "42").getString("code"));
        // After the delete, getState has no credential and createKeyPair succeeds again for the
        // same subject.
        assertNull(call(module::getState).getJSONObject("data").get("credential"));
        assertEquals("OK", call(module::createKeyPair, "subjectType", "CUSTOMER", "subjectId", "1001").getString("code"));
    }

    @Test
    public void cancelAuthenticationAnswersRunningPromptCancelled() {
        String publicKey = enroll(true);
        String requestId = sign(publicKey);
        call(module::cancelAuthentication, "requestId", requestId);
        // cancelAuthentication produces two answers: CANCELLED to the running prompt, then OK to
        // its own call, so the CANCELLED answer sits at size() - 2.
        assertEquals("CANCELLED", answers.get(answers.size() - 2).getString("code"));
        assertEquals("OK", last().getString("code"));
        sign(publicKey);
        // Pausing the activity also cancels a running prompt.
        module.onActivityPause();
        assertEquals("CANCELLED", last().getString("code"));
        sign(publicKey);
        module.destroy();
        // After destroy, the CANCELLED answer is only seen once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED", last().getString("code"));
    }

    @Test
    public void scopeAndSubjectAreValidated() {
        // Called directly rather than through call(), since call() fills in the valid scope; an
        // appCode that contains a space is rejected.
        JSONObject badScope = new JSONObject().fluentPut("scope", new JSONObject().fluentPut("environment", "prod").fluentPut("appCode", "bad code"));
        module.getState(badScope, callback);
        assertEquals("INVALID_ARGUMENT", last().getString("code"));
        // Subject type ADMIN is rejected, and so is a 20-character subject id.
        assertEquals("INVALID_ARGUMENT", call(module::createKeyPair, "subjectType", "ADMIN", "subjectId", "1001").getString("code"));
        assertEquals("INVALID_ARGUMENT", call(module::createKeyPair, "subjectType", "CUSTOMER", "subjectId", "12345678901234567890").getString("code"));
    }

    @Test
    public void signChallengeNeedsActivityAndEnrolledFinger() {
        String publicKey = enroll(true);
        // The module is replaced by one attached to the Application instead of an Activity, so
        // signChallenge answers UNAVAILABLE.
        module = attach(RuntimeEnvironment.getApplication());
        sign(publicKey);
        assertEquals("UNAVAILABLE", last().getString("code"));
        // With an Activity context but no enrolled finger, the answer is NOT_ENROLLED instead.
        sensor.setHasEnrolledFingerprints(false);
        sign(publicKey);
        assertEquals("NOT_ENROLLED", last().getString("code"));
    }

    @Test
    public void missingKeyBecomesCredentialIssue() {
        String publicKey = enroll(true);
        // A second install comes before the KEY_NOT_FOUND answer; getState then reports the
        // registration under credentialIssue and no longer under credential.
        AndroidKeyStoreProvider.install();
        sign(publicKey);
        assertEquals("KEY_NOT_FOUND", last().getString("code"));
        JSONObject data = call(module::getState).getJSONObject("data");
        assertNull(data.get("credential"));
        assertEquals("KEY_NOT_FOUND", data.getJSONObject("credentialIssue").getString("code"));
    }

    @Test
    public void sensorAnswersMapToCodes() {
        String publicKey = enroll(true);
        sign(publicKey);
        sensor.authenticationFails();
        // Without reportAuthenticationProgress, a failed match sends no progress answer.
        assertTrue(progress.isEmpty());
        // Reads the prompt callback from the shadow's static field so that errors can be injected
        // directly.
        FingerprintManager.AuthenticationCallback prompt = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        // A lockout error maps to LOCKED_OUT.
        prompt.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked");
        assertEquals("LOCKED_OUT", last().getString("code"));
        sign(publicKey);
        // Each new prompt stores a new callback, so the field is read again.
        prompt = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        // A user-cancel error maps to CANCELLED.
        prompt.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED, "cancelled");
        assertEquals("CANCELLED", last().getString("code"));
    }

    @Test
    public void createKeyPairRefusesUnrecordedAlias() {
        enroll(false);
        // Clears the module's preferences file while the pending key is kept, and createKeyPair
        // then answers KEY_STORAGE_ERROR.
        RuntimeEnvironment.getApplication().getSharedPreferences("fks_biometric_v1", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("KEY_STORAGE_ERROR", call(module::createKeyPair, "subjectType", "CUSTOMER", "subjectId", "1001").getString("code"));
    }

    @Test
    public void confirmEnrollmentNeedsPendingKey() {
        // No key was created, so confirming any public key answers KEY_NOT_FOUND.
        assertEquals("KEY_NOT_FOUND", call(module::confirmEnrollment, "credentialId", "42", "publicKey", "AAAA").getString("code"));
    }

    private BiometricModule attach(Context context) {
        BiometricModule attached = new BiometricModule();
        // The WXSDKInstance supplies the module's context; an Activity here is what allows prompts
        // to run.
        attached.mWXSDKInstance = new WXSDKInstance(context);
        return attached;
    }

    /** Calls a module method with the test scope and the given option pairs; returns the last answer. */
    private JSONObject call(BiConsumer<JSONObject, JSCallback> method, Object... pairs) {
        // The scope is put first and the pairs after it, so a pair named scope would replace it.
        JSONObject options = new JSONObject().fluentPut("scope", new JSONObject().fluentPut("environment", "prod").fluentPut("appCode", "customer"));
        // Pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException and a
        // key that is not a String throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        method.accept(options, callback);
        return last();
    }

    private JSONObject last() {
        // Throws when nothing has been answered yet.
        return answers.get(answers.size() - 1);
    }

    /** Creates the key pair for subject CUSTOMER 1001 and, if asked, registers it as credential 42. */
    private String enroll(boolean confirm) {
        String publicKey = call(module::createKeyPair, "subjectType", "CUSTOMER", "subjectId", "1001").getJSONObject("data").getString("publicKey");
        // Only a confirmed key reaches the REGISTERED state that signing tests need; an
        // unconfirmed key stays PENDING.
        if (confirm) call(module::confirmEnrollment, "credentialId", "42", "publicKey", publicKey);
        return publicKey;
    }

    /** Starts a login signChallenge for credential 42 and returns its requestId. */
    private String sign(String publicKey) {
        String requestId = UUID.randomUUID().toString();
        // Uses the default progress setting, so the tests here see only final answers.
        call(module::signChallenge, "requestId", requestId, "payloadBase64Url", BiometricPayload.encode(payload(requestId)),
                "publicKey", publicKey, "credentialId", "42");
        return requestId;
    }

    /**
     * Builds an insertion-ordered LOGIN challenge with a 32-byte nonce, an expiry one minute ahead
     * and credential 42; BiometricPayloadTest derives its variants from it.
     */
    static byte[] payload(String requestId) {
        return new JSONObject(true).fluentPut("version", 2).fluentPut("subjectType", "CUSTOMER").fluentPut("subjectId", "1001")
                .fluentPut("appCode", "customer").fluentPut("requestId", requestId).fluentPut("nonce", BiometricPayload.encode(new byte[32]))
                .fluentPut("expiresAt", System.currentTimeMillis() + 60000).fluentPut("purpose", "LOGIN").fluentPut("credentialId", "42")
                .toJSONString().getBytes(StandardCharsets.UTF_8);
    }
}
