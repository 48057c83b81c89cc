/*
 * Exposes fingerprint-gated signing to a uni-app JavaScript layer. Each call carries a scope
 * (environment plus app code) that maps to one Android Keystore EC key alias and one JSON
 * credential record in private SharedPreferences. createKeyPair makes a PENDING record,
 * confirmEnrollment promotes it to REGISTERED, signChallenge signs through a FingerprintManager
 * prompt whose CryptoObject unlocks the Signature, and deleteKeyPair removes the record and key.
 * One static Authentication slot is shared by all instances, and every prompt is ended through
 * complete. A key found missing or invalidated is swapped for an ".issue" entry that getState
 * reports.
 */
package com.evrotro.customer.biometric;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;

public class BiometricModule extends UniDestroyableModule {
    /**
     * SharedPreferences file holding each scope's credential JSON under the scope key and its
     * issue JSON under key + ".issue".
     */
    private static final String STORE = "fks_biometric_v1";
    /**
     * Joined with the scope key to form the Keystore alias, so each scope has exactly one key
     * entry.
     */
    private static final String ALIAS_PREFIX = "fks.biometric.v1.";
    /**
     * The single in-flight prompt across all module instances; complete answers only for the
     * operation still stored here, so late callbacks from a cancelled or replaced prompt are
     * dropped.
     */
    private static Authentication active;

    /**
     * Reports sensor support, enrolment and the scope's credential, or its issue when no
     * credential survives. No hardware check is enforced, so a stored record is still reported
     * when the sensor or permission is gone.
     */
    @UniJSMethod(uiThread = true)
    public void getState(JSONObject options, JSCallback callback) {
        execute(callback, () -> {
            Scope scope = new Scope(options);
            JSONObject credential = null;
            JSONObject issue = null;
            ArrayList<String> supportedTypes = new ArrayList<>();
            boolean available = false;
            // Below API 23 this skips everything: empty types, available false, null credential.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager manager = fingerprintManager();
                if (manager != null && hasPermission() && manager.isHardwareDetected()) {
                    supportedTypes.add("fingerPrint");
                    // "available" needs hardware, permission and an enrolled finger; a detected
                    // sensor with no enrolled finger lists "fingerPrint" with available false.
                    available = manager.hasEnrolledFingerprints();
                }
                credential = readCredential(scope);
                if (credential != null) {
                    try {
                        PrivateKey key = checkKey(scope, credential);
                        // initSign acts as a probe: a key invalidated by new enrolment throws
                        // KeyPermanentlyInvalidatedException, which errorCode maps to
                        // KEY_INVALIDATED. The probe is skipped while the active prompt belongs to
                        // this scope.
                        if (active == null || !active.scope.key.equals(scope.key)) {
                            Signature.getInstance("SHA256withECDSA").initSign(key);
                        }
                    } catch (Exception error) {
                        String code = errorCode(error);
                        // Only the two permanent codes are healed here; any other failure, such as
                        // KEY_STORAGE_ERROR, fails the whole call.
                        if (!"KEY_NOT_FOUND".equals(code) && !"KEY_INVALIDATED".equals(code)) throw error;
                        // Deletes the key and turns the record into an issue entry, which the
                        // lookup below then returns as credentialIssue in this same response.
                        invalidateCredential(scope, credential, code, null);
                        credential = null;
                    }
                }
            }
            JSONObject data = new JSONObject();
            data.put("supportedTypes", supportedTypes);
            data.put("available", available);
            data.put("credential", credential == null ? null : publicCredential(credential));
            // writeCredential removes the issue entry, so an issue is looked up only when no
            // usable credential remains.
            if (credential == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                issue = readCredentialIssue(scope);
                if (issue != null) data.put("credentialIssue", issue);
            }
            // data already holds this same list object, so adding to it here still changes the
            // reported supportedTypes.
            if (supportedTypes.isEmpty() && (credential != null || issue != null)) supportedTypes.add("fingerPrint");
            return data;
        });
    }

    /**
     * An existing record for the same subject is returned as is once checkKey confirms the key
     * matches; a different subject gives INVALID_ARGUMENT instead of replacing it. Otherwise a
     * P-256 signing key is generated.
     */
    @UniJSMethod(uiThread = true)
    public void createKeyPair(JSONObject options, JSCallback callback) {
        execute(callback, () -> {
            Scope scope = new Scope(options);
            String subjectType = BiometricPayload.string(options, "subjectType");
            String subjectId = BiometricPayload.string(options, "subjectId");
            validateSubject(subjectType, subjectId);
            requireAvailable();
            JSONObject credential = readCredential(scope);
            if (credential != null) {
                if (!subjectType.equals(credential.getString("subjectType"))
                        || !subjectId.equals(credential.getString("subjectId"))) {
                    throw new IllegalArgumentException("subject");
                }
                checkKey(scope, credential);
                return keyResult(credential);
            }
            KeyStore store = keyStore();
            // A key under the alias with no record is refused as KEY_STORAGE_ERROR rather than
            // overwritten.
            if (store.containsAlias(scope.alias())) throw new Failure("KEY_STORAGE_ERROR");
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(scope.alias(),
                    KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationValidityDurationSeconds(-1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 a newly enrolled fingerprint permanently invalidates the key, later
                // seen as KEY_INVALIDATED.
                builder.setInvalidatedByBiometricEnrollment(true);
            }
            generator.initialize(builder.build());
            KeyPair pair = generator.generateKeyPair();
            JSONObject record = new JSONObject();
            record.put("environment", scope.environment);
            record.put("appCode", scope.appCode);
            // checkKey later compares this value with the certificate's public key encoded the
            // same way.
            record.put("publicKey", BiometricPayload.encode(pair.getPublic().getEncoded()));
            record.put("subjectType", subjectType);
            record.put("subjectId", subjectId);
            // A PENDING record has no credentialId; readCredential rejects one that does.
            record.put("registrationState", "PENDING");
            try {
                writeCredential(scope, record);
            } catch (Exception error) {
                // Rolls back the new key when the record can't be committed, so no unrecorded
                // alias blocks the next attempt at the containsAlias check.
                store.deleteEntry(scope.alias());
                throw error;
            }
            return keyResult(record);
        });
    }

    /**
     * Not wrapped in execute because success is answered later by the fingerprint callback; only
     * failures before the prompt starts are answered here. The locals sit outside the try so the
     * catch can heal the credential and, once an operation is registered, answer through complete.
     */
    @UniJSMethod(uiThread = true)
    public void signChallenge(JSONObject options, JSCallback callback) {
        Scope scope = null;
        JSONObject credential = null;
        Authentication operation = null;
        try {
            scope = new Scope(options);
            String requestId = BiometricPayload.uuid(options, "requestId");
            String payload = BiometricPayload.string(options, "payloadBase64Url");
            requireAvailable();
            credential = requireCredential(scope, options);
            PrivateKey key = checkKey(scope, credential);
            // SHA-256 of the decoded public key, re-encoded, handed to validate with the app code
            // and requestId for its payload check.
            String digest = BiometricPayload.encode(MessageDigest.getInstance("SHA-256")
                    .digest(BiometricPayload.decode(credential.getString("publicKey"))));
            byte[] signed;
            try {
                String purpose = options.containsKey("purpose") ? BiometricPayload.string(options, "purpose") : null;
                // validate returns the exact bytes to be signed; any exception from it becomes
                // INVALID_ARGUMENT, so it never triggers credential healing.
                signed = BiometricPayload.validate(payload, credential, scope.appCode, requestId,
                        digest, purpose);
            } catch (Exception error) {
                throw new IllegalArgumentException("payload");
            }
            Signature signature = Signature.getInstance("SHA256withECDSA");
            // A key invalidated by enrolment fails here, before any prompt; the catch then turns
            // the record into an issue.
            signature.initSign(key);
            Context context = context();
            // The prompt is started only when the host context is an Activity that is neither
            // finishing nor destroyed; otherwise UNAVAILABLE.
            if (!(context instanceof Activity) || ((Activity) context).isFinishing()
                    || ((Activity) context).isDestroyed()) {
                throw new Failure("UNAVAILABLE");
            }
            // Any running prompt, from any instance or scope, is answered CANCELLED before this
            // one takes the single slot.
            cancelActive(null);
            operation = new Authentication(this, scope, credential, requestId, signed, signature, callback,
                    options.getBooleanValue("reportAuthenticationProgress"));
            active = operation;
            // If authenticate throws, operation is already active, so the catch ends it through
            // complete, which cancels the signal and answers once.
            startAuthentication(operation);
        } catch (Exception error) {
            // With scope still null (for example a bad scope object) or no credential loaded, the
            // code is returned unchanged; otherwise KEY_NOT_FOUND or KEY_INVALIDATED also deletes
            // the key and records an issue.
            String code = recoverCredentialFailure(scope, credential, error, operation);
            if (operation != null) complete(operation, code, null);
            else respond(callback, code, null);
        }
    }

    /**
     * Sets the caller's credentialId and REGISTERED. Since && binds tighter than ||, a REGISTERED
     * record may be confirmed again only with its own credentialId; another id, a different
     * publicKey or no record gives KEY_NOT_FOUND.
     */
    @UniJSMethod(uiThread = true)
    public void confirmEnrollment(JSONObject options, JSCallback callback) {
        execute(callback, () -> {
            Scope scope = new Scope(options);
            String credentialId = BiometricPayload.credentialId(options);
            String publicKey = BiometricPayload.string(options, "publicKey");
            // Only the API level is checked, so confirmation works even with no finger currently
            // enrolled.
            requireSupported();
            JSONObject credential = readCredential(scope);
            if (credential == null || !publicKey.equals(credential.getString("publicKey"))
                    || "REGISTERED".equals(credential.getString("registrationState"))
                    && !credentialId.equals(credential.getString("credentialId"))) {
                throw new Failure("KEY_NOT_FOUND");
            }
            checkKey(scope, credential);
            // A running prompt for this scope holds the old record and would end in
            // KEY_STORAGE_ERROR after the rewrite; it is answered CANCELLED first.
            cancelScope(scope);
            credential.put("credentialId", credentialId);
            credential.put("registrationState", "REGISTERED");
            writeCredential(scope, credential);
            return publicCredential(credential);
        });
    }

    /**
     * publicKey and any credentialId are format-checked before storage is touched, so malformed
     * input gives INVALID_ARGUMENT. With nothing stored, the call succeeds and echoes the
     * identifiers.
     */
    @UniJSMethod(uiThread = true)
    public void deleteKeyPair(JSONObject options, JSCallback callback) {
        execute(callback, () -> {
            Scope scope = new Scope(options);
            String publicKey = BiometricPayload.string(options, "publicKey");
            BiometricPayload.decode(publicKey);
            if (options.containsKey("credentialId")) {
                BiometricPayload.credentialId(options);
            }
            requireSupported();
            JSONObject credential = readCredential(scope);
            if (credential != null) {
                // A stored record must match the given publicKey and credentialId, otherwise
                // KEY_NOT_FOUND and nothing is deleted.
                requireCredential(scope, options);
                // A missing key is tolerated so the record can still be cleared; a present key
                // must be the one the record describes.
                if (keyStore().containsAlias(scope.alias())) checkKey(scope, credential);
            } else if (keyStore().containsAlias(scope.alias())) {
                throw new Failure("KEY_STORAGE_ERROR");
            }
            // The issue entry is removed only when a record existed; with no record a stored issue
            // is kept.
            clearCredential(scope, credential != null);
            JSONObject data = new JSONObject();
            data.put("publicKey", publicKey);
            if (options.containsKey("credentialId")) {
                data.put("credentialId", BiometricPayload.credentialId(options));
            }
            return data;
        });
    }

    /**
     * With a requestId, only the matching prompt of this instance and scope is cancelled and a
     * mismatch still answers OK; without one, any prompt this instance owns is cancelled.
     */
    @UniJSMethod(uiThread = true)
    public void cancelAuthentication(JSONObject options, JSCallback callback) {
        execute(callback, () -> {
            if (options != null && options.containsKey("requestId")) {
                Scope scope = new Scope(options);
                String requestId = BiometricPayload.uuid(options, "requestId");
                if (active != null && active.owner == this && active.scope.key.equals(scope.key)
                        && active.requestId.equals(requestId)) {
                    complete(active, "CANCELLED", null);
                }
            } else {
                cancelActive(this);
            }
            return null;
        });
    }

    /**
     * Wraps the Signature initialised in signChallenge in a CryptoObject; callbacks run on the
     * main looper, the same thread that reads and writes active.
     */
    private void startAuthentication(Authentication operation) throws Failure {
        FingerprintManager manager = fingerprintManager();
        FingerprintManager.CryptoObject crypto
                = new FingerprintManager.CryptoObject(operation.signature);
        manager.authenticate(crypto, operation.cancellation, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // A success arriving after the operation was completed or replaced is
                        // ignored.
                        if (active != operation) return;
                        try {
                            FingerprintManager.CryptoObject verified = result == null
                                    ? null : result.getCryptoObject();
                            // The returned CryptoObject must carry the very Signature instance
                            // that was passed in.
                            if (verified == null || verified.getSignature() != operation.signature) {
                                throw new Failure("AUTHENTICATION_FAILED");
                            }
                            // Re-reads the record, which must still match the publicKey and
                            // credentialId captured at start and be unchanged; a confirm or
                            // rewrite in between gives KEY_STORAGE_ERROR.
                            JSONObject current = requireCredential(operation.scope, operation.credential);
                            if (!current.equals(operation.credential)) throw new Failure("KEY_STORAGE_ERROR");
                            checkKey(operation.scope, current);
                            // The payload is fed and signed only here, after the fingerprint
                            // unlocked the per-use key.
                            verified.getSignature().update(operation.payload);
                            String signature = BiometricPayload.encode(verified.getSignature().sign());
                            JSONObject data = keyResult(current);
                            data.put("requestId", operation.requestId);
                            data.put("signature", signature);
                            complete(operation, "OK", data);
                        } catch (Exception error) {
                            // Passing operation as owner makes invalidateCredential leave
                            // cancelling to this complete call.
                            complete(operation, recoverCredentialFailure(operation.scope,
                                    operation.credential, error, operation), null);
                        }
                    }

                    @Override
                    public void onAuthenticationError(int cause, CharSequence message) {
                        String code;
                        switch (cause) {
                            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                                code = "LOCKED_OUT";
                                break;
                            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                            case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
                                code = "CANCELLED";
                                break;
                            case FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS:
                                code = "NOT_ENROLLED";
                                break;
                            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                            case FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT:
                                code = "UNAVAILABLE";
                                break;
                            default:
                                code = "AUTHENTICATION_FAILED";
                                break;
                        }
                        complete(operation, code, null);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A wrong finger doesn't end the prompt; when requested, an interim
                        // FINGERPRINT_NOT_MATCHED is sent with invokeAndKeepAlive so the callback
                        // can still take the final answer.
                        if (active != operation || !operation.reportAuthenticationProgress
                                || operation.callback == null) return;
                        JSONObject data = new JSONObject();
                        data.put("code", "FINGERPRINT_NOT_MATCHED");
                        data.put("data", null);
                        data.put("message", "");
                        operation.callback.invokeAndKeepAlive(data);
                    }
                }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Clearing active before cancel gives each operation exactly one answer, and finally answers
     * even when cancel throws.
     */
    private static void complete(Authentication operation, String code, JSONObject data) {
        if (active != operation) return;
        active = null;
        try {
            operation.cancellation.cancel();
        } finally {
            respond(operation.callback, code, data);
        }
    }

    /**
     * A null owner cancels the active prompt whatever instance started it.
     */
    private static void cancelActive(BiometricModule owner) {
        if (active != null && (owner == null || active.owner == owner)) {
            complete(active, "CANCELLED", null);
        }
    }

    /**
     * Cancels the active prompt for this scope whatever instance owns it.
     */
    private static void cancelScope(Scope scope) {
        if (active != null && active.scope.key.equals(scope.key)) {
            complete(active, "CANCELLED", null);
        }
    }

    /**
     * Returns null when nothing is stored; a record that won't parse, belongs to another scope, or
     * breaks a field rule becomes KEY_STORAGE_ERROR.
     */
    private JSONObject readCredential(Scope scope) throws Exception {
        String value = preferences().getString(scope.key, null);
        if (value == null) return null;
        try {
            JSONObject credential = JSONObject.parseObject(value);
            if (!scope.environment.equals(BiometricPayload.string(credential, "environment"))
                    || !scope.appCode.equals(BiometricPayload.string(credential, "appCode"))) {
                throw new IllegalArgumentException("scope");
            }
            BiometricPayload.decode(BiometricPayload.string(credential, "publicKey"));
            validateSubject(BiometricPayload.string(credential, "subjectType"),
                    BiometricPayload.string(credential, "subjectId"));
            String state = BiometricPayload.string(credential, "registrationState");
            // PENDING must lack a credentialId, REGISTERED must carry a valid one, and any other
            // state is rejected.
            if ("PENDING".equals(state)) {
                if (credential.containsKey("credentialId")) {
                    throw new IllegalArgumentException("credentialId");
                }
            } else if ("REGISTERED".equals(state)) {
                BiometricPayload.credentialId(credential);
            } else {
                throw new IllegalArgumentException("registrationState");
            }
            return credential;
        } catch (Exception error) {
            throw new Failure("KEY_STORAGE_ERROR");
        }
    }

    /**
     * options is either the caller's request or, in the success handler, the stored record itself,
     * which then matches trivially.
     */
    private JSONObject requireCredential(Scope scope, JSONObject options) throws Exception {
        String publicKey = BiometricPayload.string(options, "publicKey");
        JSONObject credential = readCredential(scope);
        if (credential == null || !publicKey.equals(credential.getString("publicKey"))) {
            throw new Failure("KEY_NOT_FOUND");
        }
        // For PENDING the caller must omit credentialId (INVALID_ARGUMENT otherwise); for
        // REGISTERED it must send the stored one.
        if ("PENDING".equals(credential.getString("registrationState"))) {
            if (options.containsKey("credentialId")) throw new IllegalArgumentException("credentialId");
        } else if (!BiometricPayload.credentialId(options).equals(credential.getString("credentialId"))) {
            throw new Failure("KEY_NOT_FOUND");
        }
        return credential;
    }

    /**
     * A single commit writes the record and drops the issue; commit is synchronous and a false
     * result becomes KEY_STORAGE_ERROR.
     */
    private void writeCredential(Scope scope, JSONObject credential) throws Exception {
        if (!preferences().edit().putString(scope.key, credential.toJSONString())
                .remove(scope.key + ".issue").commit()) {
            throw new Failure("KEY_STORAGE_ERROR");
        }
    }

    /**
     * Prompts are cancelled and the key deleted before preferences are edited; if the commit then
     * fails, the record remains without its key and later reads hit KEY_NOT_FOUND.
     */
    private void clearCredential(Scope scope, boolean removeIssue) throws Exception {
        cancelScope(scope);
        keyStore().deleteEntry(scope.alias());
        SharedPreferences.Editor editor = preferences().edit().remove(scope.key);
        if (removeIssue) editor.remove(scope.key + ".issue");
        if (!editor.commit()) throw new Failure("KEY_STORAGE_ERROR");
    }

    /**
     * Accepts only KEY_INVALIDATED or KEY_NOT_FOUND issues with a valid subject; anything else is
     * KEY_STORAGE_ERROR, which fails getState.
     */
    private JSONObject readCredentialIssue(Scope scope) throws Exception {
        String stored = preferences().getString(scope.key + ".issue", null);
        if (stored == null) return null;
        try {
            JSONObject issue = JSONObject.parseObject(stored);
            String code = BiometricPayload.string(issue, "code");
            if (!isPermanentKeyFailure(code)) {
                throw new IllegalArgumentException("code");
            }
            validateSubject(BiometricPayload.string(issue, "subjectType"),
                    BiometricPayload.string(issue, "subjectId"));
            return issue;
        } catch (Exception error) {
            throw new Failure("KEY_STORAGE_ERROR");
        }
    }

    private static boolean isPermanentKeyFailure(String code) {
        return "KEY_INVALIDATED".equals(code) || "KEY_NOT_FOUND".equals(code);
    }

    /**
     * A record that changed since the caller read it is refused with KEY_STORAGE_ERROR rather than
     * deleting a newer key. The issue keeps the subject so the caller can tell whose key was lost.
     */
    private void invalidateCredential(Scope scope, JSONObject expected, String code,
            Authentication owner) throws Exception {
        JSONObject current = readCredential(scope);
        if (current == null) return;
        if (!current.equals(expected)) throw new Failure("KEY_STORAGE_ERROR");
        JSONObject issue = new JSONObject();
        issue.put("code", code);
        issue.put("subjectType", current.getString("subjectType"));
        issue.put("subjectId", current.getString("subjectId"));
        // When owner is the active operation its caller completes it; otherwise any prompt on this
        // scope is cancelled first.
        if (active != owner) cancelScope(scope);
        keyStore().deleteEntry(scope.alias());
        if (!preferences().edit().remove(scope.key)
                .putString(scope.key + ".issue", issue.toJSONString()).commit()) {
            throw new Failure("KEY_STORAGE_ERROR");
        }
    }

    /**
     * Returns the code to answer with. Healing is skipped when nothing was loaded, the code is not
     * permanent, or owner is no longer active, so a stale callback can't delete state. If healing
     * itself fails, that failure's code is returned.
     */
    private String recoverCredentialFailure(Scope scope, JSONObject credential, Exception error,
            Authentication owner) {
        String code = errorCode(error);
        if (scope == null || credential == null || !isPermanentKeyFailure(code)
                || owner != null && active != owner) return code;
        try {
            invalidateCredential(scope, credential, code, owner);
            return code;
        } catch (Exception cleanup) {
            return errorCode(cleanup);
        }
    }

    /**
     * A missing alias is KEY_NOT_FOUND, which callers heal; a certificate key that differs from
     * the record is KEY_STORAGE_ERROR, which they don't.
     */
    private PrivateKey checkKey(Scope scope, JSONObject credential) throws Exception {
        KeyStore store = keyStore();
        if (!store.containsAlias(scope.alias())) throw new Failure("KEY_NOT_FOUND");
        Certificate certificate = store.getCertificate(scope.alias());
        if (certificate == null || !credential.getString("publicKey").equals(
                BiometricPayload.encode(certificate.getPublicKey().getEncoded()))) {
            throw new Failure("KEY_STORAGE_ERROR");
        }
        Key key = store.getKey(scope.alias(), null);
        if (!(key instanceof PrivateKey)) throw new Failure("KEY_STORAGE_ERROR");
        return (PrivateKey) key;
    }

    /**
     * AndroidKeyStore must be loaded with null before entries can be read.
     */
    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /**
     * Without an SDK instance or context every storage and sensor call fails as UNAVAILABLE.
     */
    private Context context() throws Failure {
        Context context = mWXSDKInstance == null ? null : mWXSDKInstance.getContext();
        if (context == null) throw new Failure("UNAVAILABLE");
        return context;
    }

    /**
     * Uses the application context so the same store is opened whatever Activity hosts the module.
     */
    private SharedPreferences preferences() throws Failure {
        return context().getApplicationContext()
                .getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private FingerprintManager fingerprintManager() throws Failure {
        return (FingerprintManager) context().getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * checkSelfPermission exists from API 23; callers reach this only after an API-level check.
     */
    private boolean hasPermission() throws Failure {
        return context().checkSelfPermission(Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void requireSupported() throws Failure {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new Failure("UNAVAILABLE");
        }
    }

    /**
     * Order fixes the code: missing sensor or permission gives UNAVAILABLE before an empty
     * enrolment gives NOT_ENROLLED.
     */
    private void requireAvailable() throws Failure {
        requireSupported();
        FingerprintManager manager = fingerprintManager();
        if (manager == null || !hasPermission() || !manager.isHardwareDetected()) {
            throw new Failure("UNAVAILABLE");
        }
        if (!manager.hasEnrolledFingerprints()) throw new Failure("NOT_ENROLLED");
    }

    /**
     * Allows 1 to 19 digits with no leading zero. Values past Long.MAX_VALUE, e.g.
     * "9999999999999999999", make parseLong throw NumberFormatException, an
     * IllegalArgumentException, so the result is still INVALID_ARGUMENT.
     */
    private static void validateSubject(String type, String id) {
        if (("CUSTOMER".equals(type) || "SYS_USER".equals(type)) && id.matches("[1-9][0-9]{0,18}")
                && Long.parseLong(id) > 0) {
            return;
        }
        throw new IllegalArgumentException("subject");
    }

    /**
     * credentialId is included only for REGISTERED records.
     */
    private static JSONObject keyResult(JSONObject source) {
        JSONObject result = new JSONObject();
        if ("REGISTERED".equals(source.getString("registrationState"))) {
            result.put("credentialId", BiometricPayload.credentialId(source));
        }
        result.put("registrationState", source.getString("registrationState"));
        result.put("publicKey", source.getString("publicKey"));
        return result;
    }

    /**
     * Adds the subject fields to keyResult; registrationState is rewritten with the same value.
     */
    private static JSONObject publicCredential(JSONObject source) {
        JSONObject result = keyResult(source);
        for (String name : new String[]{"subjectType", "subjectId", "registrationState"}) {
            result.put(name, source.getString(name));
        }
        return result;
    }

    /**
     * Any exception becomes its mapped code with null data; success answers OK with whatever data,
     * null included.
     */
    private static void execute(JSCallback callback, Action action) {
        JSONObject data;
        try {
            data = action.run();
        } catch (Exception error) {
            respond(callback, errorCode(error), null);
            return;
        }
        respond(callback, "OK", data);
    }

    /**
     * Order matters: explicit codes and IllegalArgumentException first, then the cause chain is
     * searched for KeyPermanentlyInvalidatedException (a class from API 23, hence the guard), then
     * signature and security errors; anything else is KEY_STORAGE_ERROR.
     */
    private static String errorCode(Exception error) {
        if (error instanceof Failure) return ((Failure) error).code;
        if (error instanceof IllegalArgumentException) return "INVALID_ARGUMENT";
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && cause instanceof KeyPermanentlyInvalidatedException) {
                return "KEY_INVALIDATED";
            }
        }
        if (error instanceof SignatureException) return "AUTHENTICATION_FAILED";
        if (error instanceof SecurityException) return "UNAVAILABLE";
        return "KEY_STORAGE_ERROR";
    }

    private static void respond(JSCallback callback, String code, JSONObject data) {
        if (callback == null) return;
        JSONObject response = new JSONObject();
        response.put("code", code);
        response.put("data", data);
        // message is empty on success and otherwise repeats the code.
        response.put("message", "OK".equals(code) ? "" : code);
        callback.invoke(response);
    }

    /**
     * Prompts owned by this instance end as CANCELLED when the host pauses or is destroyed.
     */
    @Override
    public void onActivityPause() {
        cancelActive(this);
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        cancelActive(this);
        super.onActivityDestroy();
    }

    @Override
    public void destroy() {
        // Posted to the main looper so the static slot is only touched on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> cancelActive(this));
    }

    private interface Action {
        JSONObject run() throws Exception;
    }

    /**
     * Carries the response code that errorCode returns verbatim.
     */
    private static final class Failure extends Exception {
        final String code;
        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * Both parts are 1 to 64 letters, digits, underscores or hyphens, so neither can hold the
     * newline joining them; ("ab","c") and ("a","bc") therefore hash differently. The encoded
     * SHA-256 is both the preferences key and the alias suffix.
     */
    private static final class Scope {
        final String environment;
        final String appCode;
        final String key;

        Scope(JSONObject options) throws Exception {
            Object value = options == null ? null : options.get("scope");
            if (!(value instanceof JSONObject)) throw new IllegalArgumentException("scope");
            JSONObject scope = (JSONObject) value;
            environment = BiometricPayload.string(scope, "environment");
            appCode = BiometricPayload.string(scope, "appCode");
            if (!environment.matches("[A-Za-z0-9_-]{1,64}") || !appCode.matches("[A-Za-z0-9_-]{1,64}")) {
                throw new IllegalArgumentException("scope");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            key = BiometricPayload.encode(digest.digest((environment + "\n" + appCode)
                    .getBytes(StandardCharsets.UTF_8)));
        }

        String alias() {
            return ALIAS_PREFIX + key;
        }
    }

    /**
     * State of one prompt. credential is the record as read at start, later compared to detect
     * changes; each operation gets its own CancellationSignal, which complete cancels.
     */
    private static final class Authentication {
        final BiometricModule owner;
        final Scope scope;
        final JSONObject credential;
        final String requestId;
        final byte[] payload;
        final Signature signature;
        final JSCallback callback;
        final boolean reportAuthenticationProgress;
        final CancellationSignal cancellation = new CancellationSignal();

        Authentication(BiometricModule owner, Scope scope, JSONObject credential, String requestId,
                byte[] payload, Signature signature, JSCallback callback,
                boolean reportAuthenticationProgress) {
            this.owner = owner;
            this.scope = scope;
            this.credential = credential;
            this.requestId = requestId;
            this.payload = payload;
            this.signature = signature;
            this.callback = callback;
            this.reportAuthenticationProgress = reportAuthenticationProgress;
        }
    }
}
