/*
 * Checks a base64url-encoded JSON payload against a stored registration record and the expected
 * app, request id and public key hash, and returns the decoded bytes only when every check passes.
 * Helper methods read non-empty string fields, check credential ids and version-4 UUIDs, and
 * round-trip base64url text so that only canonical encodings are accepted. The registration state
 * chooses the purpose: PENDING allows only ENROLL with no credential id, and REGISTERED needs
 * matching credential ids and LOGIN or PAY_PASSWORD_CHANGE. Most checks throw
 * IllegalArgumentException with the failing field as the message.
 */
package com.evrotro.customer.biometric;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class BiometricPayload {
    private BiometricPayload() {}

    /**
     * A null object, a missing key, a non-string value or an empty string all throw, with the
     * field name as the message.
     */
    static String string(JSONObject value, String field) {
        Object item = value == null ? null : value.get(field);
        if (!(item instanceof String) || ((String) item).isEmpty()) {
            throw new IllegalArgumentException(field);
        }
        return (String) item;
    }

    static String credentialId(JSONObject value) {
        String result = string(value, "credentialId");
        // The regex allows 1 to 19 digits with no leading zero, and parseLong throws for values
        // above Long.MAX_VALUE such as 9999999999999999999, so only ids from 1 to 2^63-1 pass.
        if (!result.matches("[1-9][0-9]{0,18}") || Long.parseLong(result) <= 0L) {
            throw new IllegalArgumentException("credentialId");
        }
        return result;
    }

    static String uuid(JSONObject value, String field) {
        String text = string(value, field);
        UUID parsed = UUID.fromString(text);
        // Comparing with toString requires the canonical lowercase form, so upper-case UUID text
        // is rejected even though it parses.
        if (parsed.version() != 4 || parsed.variant() != 2 || !parsed.toString().equals(text)) {
            throw new IllegalArgumentException(field);
        }
        return text;
    }

    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static byte[] decode(String text) {
        // Padding characters are refused, as is any text longer than 16384 characters.
        if (text.isEmpty() || text.length() > 16384 || !text.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("base64url");
        }
        byte[] result = Base64.decode(text, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // Re-encoding must give back the same text, which rejects non-zero trailing bits: "AB"
        // decodes to the single byte 0x00, which re-encodes as "AA".
        if (!encode(result).equals(text)) {
            throw new IllegalArgumentException("base64url");
        }
        return result;
    }

    /**
     * A null purpose lets the registration state decide, giving ENROLL for PENDING and LOGIN for
     * REGISTERED.
     */
    static byte[] validate(String encoded, JSONObject registration, String expectedApp, String requestId, String hash) throws Exception {
        return validate(encoded, registration, expectedApp, requestId, hash, null);
    }

    static byte[] validate(String encoded, JSONObject registration, String expectedApp, String requestId, String hash, String expectedPurpose) throws Exception {
        byte[] bytes = decode(encoded);
        // Malformed or unmappable UTF-8 throws a CharacterCodingException instead of being
        // replaced.
        String text = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString();
        JSONObject payload = JSON.parseObject(text, JSONObject.class, Feature.DisableSpecialKeyDetect);
        // The version must be the Integer 2, so a string "2" fails.
        if (payload == null || !Integer.valueOf(2).equals(payload.get("version"))) {
            throw new IllegalArgumentException("version");
        }
        for (String field : new String[]{"subjectType", "subjectId"}) {
            if (!string(registration, field).equals(string(payload, field))) {
                throw new IllegalArgumentException(field);
            }
        }
        if (!expectedApp.equals(string(payload, "appCode")) || !requestId.equals(uuid(payload, "requestId")) || decode(string(payload, "nonce")).length != 32) {
            throw new IllegalArgumentException("context");
        }
        Object expiry = payload.get("expiresAt");
        // Because && binds tighter than ||, the cast is reached only for a Long or an Integer, and
        // the value must be positive.
        if (!(expiry instanceof Long) && !(expiry instanceof Integer) || ((Number) expiry).longValue() <= 0L) {
            throw new IllegalArgumentException("expiresAt");
        }
        String state = string(registration, "registrationState");
        String purpose;
        if ("PENDING".equals(state)) {
            if (registration.containsKey("credentialId") || payload.containsKey("credentialId")) {
                throw new IllegalArgumentException("credentialId");
            }
            if (expectedPurpose != null && !"ENROLL".equals(expectedPurpose)) {
                throw new IllegalArgumentException("purpose");
            }
            purpose = "ENROLL";
        } else if ("REGISTERED".equals(state)) {
            if (!credentialId(registration).equals(credentialId(payload))) {
                throw new IllegalArgumentException("credentialId");
            }
            // A password change also needs a sessionHash that decodes to exactly 32 bytes.
            if ("PAY_PASSWORD_CHANGE".equals(expectedPurpose)) {
                if (decode(string(payload, "sessionHash")).length != 32) {
                    throw new IllegalArgumentException("sessionHash");
                }
                purpose = expectedPurpose;
            } else {
                // Any expected purpose other than null, LOGIN or PAY_PASSWORD_CHANGE throws here.
                if (expectedPurpose != null && !"LOGIN".equals(expectedPurpose)) {
                    throw new IllegalArgumentException("purpose");
                }
                purpose = "LOGIN";
            }
        } else {
            throw new IllegalArgumentException("registrationState");
        }
        // Because && binds tighter than ||, publicKeyHash is compared only for ENROLL, while the
        // purpose field is compared in every case.
        if (!purpose.equals(string(payload, "purpose")) || "ENROLL".equals(purpose) && !hash.equals(string(payload, "publicKeyHash"))) {
            throw new IllegalArgumentException("purpose/publicKeyHash");
        }
        return bytes;
    }
}
