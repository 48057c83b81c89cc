/*
 * Tests BiometricPayload.validate. The LOGIN payload from BiometricModuleTest is accepted, and
 * variants are refused: a string version, a 16-byte nonce, a past expiry, a wrong expected
 * purpose, another app code, or an ENROLL payload whose key hash differs. A second test checks
 * that base64url round-trips and that padded or non-canonical text is refused.
 */
package com.evrotro.customer.biometric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BiometricPayloadTest {
    private final String requestId = UUID.randomUUID().toString();
    private final JSONObject registered = new JSONObject().fluentPut("subjectType", "CUSTOMER").fluentPut("subjectId", "1001")
            .fluentPut("registrationState", "REGISTERED").fluentPut("credentialId", "42");

    @Test
    public void validateRefusesPayloadsThatBreakARule() throws Exception {
        byte[] good = BiometricModuleTest.payload(requestId);
        // The five-argument validate returns the decoded payload bytes when every rule holds.
        assertArrayEquals(good, BiometricPayload.validate(BiometricPayload.encode(good), registered, "customer", requestId, "hash"));
        // A version given as the string "2" instead of the number 2 is refused.
        assertRefused(changed("version", "2"), registered, "customer", null);
        // A 16-byte nonce is refused, where the accepted payload carries 32 bytes.
        assertRefused(changed("nonce", BiometricPayload.encode(new byte[16])), registered, "customer", null);
        // An expiresAt of 0 lies in the past.
        assertRefused(changed("expiresAt", 0), registered, "customer", null);
        // Expecting purpose TRANSFER refuses a LOGIN payload.
        assertRefused(good, registered, "customer", "TRANSFER");
        assertRefused(good, registered, "other", null);
        JSONObject pending = new JSONObject().fluentPut("subjectType", "CUSTOMER").fluentPut("subjectId", "1001").fluentPut("registrationState", "PENDING");
        JSONObject enroll = JSON.parseObject(new String(good, StandardCharsets.UTF_8));
        enroll.remove("credentialId");
        enroll.fluentPut("purpose", "ENROLL").fluentPut("publicKeyHash", "otherHash");
        // An ENROLL payload against a pending record is refused when its publicKeyHash, otherHash,
        // differs from the expected hash.
        assertRefused(enroll.toJSONString().getBytes(StandardCharsets.UTF_8), pending, "customer", null);
    }

    @Test
    public void base64UrlRoundTripsAndRefusesNonCanonicalText() {
        byte[] bytes = {(byte) 0xfb, (byte) 0xff, 0x00, 0x3e};
        assertArrayEquals(bytes, BiometricPayload.decode(BiometricPayload.encode(bytes)));
        // Padded text is refused.
        assertThrows(IllegalArgumentException.class, () -> BiometricPayload.decode("AA=="));
        // "AB" holds 12 bits, 000000 000001: one byte of zeros and 4 leftover bits that are not
        // all zero, so it is not canonical.
        assertThrows(IllegalArgumentException.class, () -> BiometricPayload.decode("AB"));
    }

    private byte[] changed(String field, Object value) {
        return JSON.parseObject(new String(BiometricModuleTest.payload(requestId), StandardCharsets.UTF_8))
                .fluentPut(field, value).toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private void assertRefused(byte[] payload, JSONObject registration, String app, String purpose) {
        // Any exception counts as a refusal; this uses the six-argument validate with a purpose
        // that may be null.
        assertThrows(Exception.class, () -> BiometricPayload.validate(BiometricPayload.encode(payload), registration, app, requestId, "hash", purpose));
    }
}
