/*
 * Drives the Google identity plugin through GodotHost, which registers the
 * SignInWithGoogleProvider stub and adds a com.google account when a name is given. Each test
 * calls a @UsedByGodot method by "Plugin.method" and reads the recorded signals as {plugin,
 * signal, request ID, ...}. Because call idles the main looper after invoking, work posted there
 * has run before the assertions. One test swaps in AnsweringProvider to return credentials that
 * the Google stub never produces.
 */
package com.pellevik.identity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.signin.SignInWithGoogleProvider;
import com.pellevik.GodotHost;

import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class World1GoogleIdentityPluginTest {

    /**
     * Thirty-two characters; substring(1) makes a 31-character nonce, which the "short" request
     * shows the plugin refuses.
     */
    private static final String NONCE = "0123456789abcdef0123456789abcdef";

    @Test
    public void isAvailableWithTheHostActivity() throws Exception {
        // call returns the method's own value boxed, so the check is against Boolean true; no
        // account is added.
        assertEquals(true, new GodotHost().start(null).call("World1GoogleIdentity.isAvailable"));
    }

    @Test
    public void signInAnswersTheIdTokenForTheRequest() throws Exception {
        GodotHost host = new GodotHost().start("player@example.com");

        // Arguments are server client ID, nonce and request ID; the stub copies the first two into
        // the token's aud and nonce claims, which the test reads back.
        host.call("World1GoogleIdentity.signIn", "client-1.apps.example", NONCE, "r1");

        assertEquals(1, host.signals.size());
        Object[] signal = host.signals.get(0);
        assertEquals("sign_in_succeeded", signal[1]);
        assertEquals("r1", signal[2]);
        // signal[3] is the ID token; its second dot-separated part is the base64url JSON of claims
        // that the stub built, such as
        // {"aud":"client-1.apps.example","nonce":"0123...","email":...}.
        String claims = new String(Base64.getUrlDecoder().decode(((String) signal[3]).split("\\.")[1]), UTF_8);
        JSONObject token = new JSONObject(claims);
        assertEquals("client-1.apps.example", token.getString("aud"));
        assertEquals(NONCE, token.getString("nonce"));
    }

    @Test
    public void invalidConfigurationNeverReachesTheProvider() throws Exception {
        // An account exists, so any request reaching the stub provider would succeed; a
        // configuration error signal therefore shows that the plugin checked the input first.
        GodotHost host = new GodotHost().start("player@example.com");

        // Three bad inputs: a 31-character nonce, a client ID of one space, and a null nonce; all
        // get the same code and message.
        host.call("World1GoogleIdentity.signIn", "client-1.apps.example", NONCE.substring(1), "short");
        host.call("World1GoogleIdentity.signIn", " ", NONCE, "blank");
        host.call("World1GoogleIdentity.signIn", "client-1.apps.example", null, "none");

        // One signal per call, in call order, so index i pairs with requestIds[i].
        assertEquals(3, host.signals.size());
        String[] requestIds = {"short", "blank", "none"};
        for (int i = 0; i < requestIds.length; i++) {
            assertArrayEquals(
                    new Object[] {"World1GoogleIdentity", "sign_in_failed", requestIds[i],
                            "google_configuration_invalid", "Missing client ID or nonce."},
                    host.signals.get(i));
        }
    }

    @Test
    public void providerErrorsMapToCancelledOrFailed() throws Exception {
        // No account is added, so any request that gets past the prompt ends in
        // NoCredentialException.
        GodotHost host = new GodotHost().start(null);

        // The static flag is cleared by the next onGetCredential, so only "dismissed" sees
        // GetCredentialCancellationException, mapped to google_sign_in_cancelled; "no-account"
        // then gets NoCredentialException, mapped to google_sign_in_failed.
        SignInWithGoogleProvider.dismissNextPrompt();
        host.call("World1GoogleIdentity.signIn", "client-1.apps.example", NONCE, "dismissed");
        host.call("World1GoogleIdentity.signIn", "client-1.apps.example", NONCE, "no-account");

        assertEquals(2, host.signals.size());
        assertEquals("dismissed", host.signals.get(0)[2]);
        assertEquals("google_sign_in_cancelled", host.signals.get(0)[3]);
        assertEquals("no-account", host.signals.get(1)[2]);
        assertEquals("google_sign_in_failed", host.signals.get(1)[3]);
    }

    @Test
    public void otherCredentialsAreRejected() throws Exception {
        GodotHost host = new GodotHost().start("player@example.com");
        // Same service name as in start, so addOrUpdateService replaces the meta-data and the
        // credential manager builds AnsweringProvider instead of the Google stub.
        host.useSignInProvider(AnsweringProvider.class.getName());

        // answer is read when the executor runs during call, so setting it before each call picks
        // that call's credential; a password credential is not a Google ID token.
        AnsweringProvider.answer = new PasswordCredential("player", "secret");
        host.call("World1GoogleIdentity.signIn", "client-1.apps.example", NONCE, "password");
        // Carries the Google ID token type but an empty Bundle, so the type check passes and
        // reading the token fails, giving google_token_parse_failed rather than
        // google_credential_unexpected.
        AnsweringProvider.answer = new CustomCredential(
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, new Bundle());
        host.call("World1GoogleIdentity.signIn", "client-1.apps.example", NONCE, "unreadable");

        assertEquals(2, host.signals.size());
        assertArrayEquals(
                new Object[] {"World1GoogleIdentity", "sign_in_failed", "password",
                        "google_credential_unexpected", "Unexpected credential type."},
                host.signals.get(0));
        assertEquals("unreadable", host.signals.get(1)[2]);
        assertEquals("google_token_parse_failed", host.signals.get(1)[3]);
    }

    @Test
    public void clearCredentialStateReachesTheProvider() throws Exception {
        GodotHost host = new GodotHost().start("player@example.com");
        // The stub logs under TAG only in onClearCredential, so empty logs before and non-empty
        // logs after show that the clear request reached it.
        assertTrue(ShadowLog.getLogsForTag(SignInWithGoogleProvider.TAG).isEmpty());

        host.call("World1GoogleIdentity.clearCredentialState");

        assertFalse(ShadowLog.getLogsForTag(SignInWithGoogleProvider.TAG).isEmpty());
        // Clearing emits no signal, neither success nor failure.
        assertTrue(host.signals.isEmpty());
    }

    /** A credential provider that answers whatever credential the test sets. */
    public static final class AnsweringProvider implements CredentialProvider {

        /**
         * Static because the provider is built by class name outside the test's reach; it keeps
         * its value across calls until reassigned.
         */
        static Credential answer;

        /**
         * Has the single-Context constructor that the provider is built through; the context is
         * ignored.
         */
        public AnsweringProvider(Context context) {
        }

        @Override
        public boolean isAvailableOnDevice() {
            return true;
        }

        @Override
        public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
                Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
            // Calls back through the given executor, as the Google stub does, with whatever answer
            // holds at that moment.
            executor.execute(() -> callback.onResult(new GetCredentialResponse(answer)));
        }

        @Override
        public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal,
                Executor executor,
                CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        }

        @Override
        public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal,
                Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        }
    }
}
