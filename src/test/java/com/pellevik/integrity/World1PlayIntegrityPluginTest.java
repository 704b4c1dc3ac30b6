/*
 * Drives the Play Integrity plugin through GodotHost against the StandardIntegrityManager stub,
 * which makes an unsigned token from the package name, project number and request hash. Tests arm
 * the stub's static one-shot failures for the next preparation or token request, then read from
 * which calls fail whether the plugin reused, prepared again or dropped its prepared provider.
 */
package com.pellevik.integrity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.pellevik.GodotHost;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class World1PlayIntegrityPluginTest {

    /**
     * Sixty-four characters; the ten-character hash in the invalid test is refused.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Test
    public void isAvailable() throws Exception {
        assertEquals(true, new GodotHost().start(null).call("World1PlayIntegrity.isAvailable"));
    }

    @Test
    public void requestTokenAnswersATokenForTheRequest() throws Exception {
        GodotHost host = new GodotHost().start(null);

        // Arguments are the cloud project number as a decimal string, the request hash and the
        // request ID.
        host.call("World1PlayIntegrity.requestToken", "1234", HASH, "t1");

        assertEquals(1, host.signals.size());
        Object[] signal = host.signals.get(0);
        assertEquals("token_received", signal[1]);
        assertEquals("t1", signal[2]);
        String claims = new String(Base64.getUrlDecoder().decode(((String) signal[3]).split("\\.")[1]), UTF_8);
        JSONObject token = new JSONObject(claims);
        assertEquals(HASH, token.getString("requestHash"));
        // The string "1234" comes back as the JSON number 1234, so the plugin parsed it to a long
        // before preparing.
        assertEquals(1234L, token.getLong("cloudProjectNumber"));
        assertEquals("com.example.world1", token.getString("requestPackageName"));
    }

    @Test
    public void invalidRequestsAreRefusedWithMinusOne() throws Exception {
        GodotHost host = new GodotHost().start(null);
        // Each row is {project number, hash, request ID}: a non-numeric number, null, zero, a
        // negative number, a ten-character hash and a null hash.
        String[][] requests = {
            {"abc", HASH, "not-a-number"},
            {null, HASH, "no-project"},
            {"0", HASH, "zero"},
            {"-5", HASH, "negative"},
            {"1234", "0123456789", "short-hash"},
            {"1234", null, "no-hash"},
        };

        for (String[] request : requests) {
            host.call("World1PlayIntegrity.requestToken", (Object[]) request);
        }

        assertEquals(requests.length, host.signals.size());
        for (int i = 0; i < requests.length; i++) {
            // The code is compared as -1L because assertArrayEquals uses equals, and an Integer -1
            // would not match a Long.
            assertArrayEquals(
                    new Object[] {"World1PlayIntegrity", "integrity_error", requests[i][2], -1L,
                            "invalid_integrity_request"},
                    host.signals.get(i));
        }
    }

    @Test
    public void preparedProviderIsReusedOnlyForTheSameProject() throws Exception {
        GodotHost host = new GodotHost().start(null);
        host.call("World1PlayIntegrity.requestToken", "1234", HASH, "first");

        // Armed after "first" prepared project 1234; "same-project" still gets a token, so no
        // preparation ran for it and the provider was reused.
        StandardIntegrityManager.failNextPreparation(-100, null);
        host.call("World1PlayIntegrity.requestToken", "1234", HASH, "same-project");
        host.call("World1PlayIntegrity.requestToken", "5678", HASH, "other-project");

        assertEquals(3, host.signals.size());
        assertEquals("token_received", host.signals.get(1)[1]);
        assertEquals("same-project", host.signals.get(1)[2]);
        // "other-project" needs a new preparation for 5678 and takes the armed failure; its null
        // message comes out as prepare_failed.
        assertArrayEquals(
                new Object[] {"World1PlayIntegrity", "integrity_error", "other-project", -100L, "prepare_failed"},
                host.signals.get(2));
    }

    @Test
    public void failedTokenRequestDropsTheProvider() throws Exception {
        GodotHost host = new GodotHost().start(null);
        host.call("World1PlayIntegrity.requestToken", "1234", HASH, "first");

        // A token failure is passed on with its own code and message.
        StandardIntegrityManager.failNextTokenRequest(-3, "Network error");
        host.call("World1PlayIntegrity.requestToken", "1234", HASH, "token-failed");
        // This failure shows only if preparation runs again, so the -8 signal proves that the
        // provider from "first" was dropped after the token failure.
        StandardIntegrityManager.failNextPreparation(-8, "Prepared again");
        host.call("World1PlayIntegrity.requestToken", "1234", HASH, "prepared-again");

        assertEquals(3, host.signals.size());
        assertArrayEquals(
                new Object[] {"World1PlayIntegrity", "integrity_error", "token-failed", -3L, "Network error"},
                host.signals.get(1));
        assertArrayEquals(
                new Object[] {"World1PlayIntegrity", "integrity_error", "prepared-again", -8L, "Prepared again"},
                host.signals.get(2));
    }
}
