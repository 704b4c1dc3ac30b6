/*
 * Lets Godot script request a Google ID token: signIn checks the client ID and nonce, wraps a Sign
 * in with Google option in a Credential Manager request, and answers later by emitting
 * sign_in_succeeded or sign_in_failed tagged with the caller's requestId so each reply can be
 * matched to its request. Both result callbacks run on the activity's main executor. Each failure
 * carries a short machine code plus a readable message from safeMessage. clearCredentialState asks
 * Credential Manager to drop the stored sign-in state and ignores the outcome. One
 * CredentialManager, built in the constructor, is shared by both calls.
 */
package com.pellevik.identity;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Godot Android plugin that shows the Google credential prompt through
 * Credential Manager and returns the ID token over plugin signals.
 */
public final class World1GoogleIdentityPlugin extends GodotPlugin {

    /**
     * Payload is (requestId, idToken), matching the two strings emitted in onResult.
     */
    private static final SignalInfo SIGN_IN_SUCCEEDED = new SignalInfo(
            "sign_in_succeeded",
            String.class,
            String.class);

    /**
     * Payload is (requestId, code, message); every failure path in signIn emits these three
     * strings in this order.
     */
    private static final SignalInfo SIGN_IN_FAILED = new SignalInfo(
            "sign_in_failed",
            String.class,
            String.class,
            String.class);

    /**
     * Built once from the application context and reused by every sign-in and clear call.
     */
    private final CredentialManager credentialManager;

    public World1GoogleIdentityPlugin(Godot godot) {
        super(godot);
        // getActivity() must be non-null at construction, otherwise this throws
        // NullPointerException; isAvailable checks the same value for null.
        credentialManager = CredentialManager.create(getActivity().getApplicationContext());
    }

    @Override
    public String getPluginName() {
        // Name under which Godot registers this plugin for scripts.
        return "World1GoogleIdentity";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        // Signals must be declared here before emitSignal can fire them.
        return Set.of(SIGN_IN_SUCCEEDED, SIGN_IN_FAILED);
    }

    @UsedByGodot
    public boolean isAvailable() {
        // Only reports whether an activity is attached; it does not check that Google sign-in
        // itself can succeed.
        return getActivity() != null;
    }

    @UsedByGodot
    public void signIn(String serverClientId, String nonce, String requestId) {
        // Rejects a blank client ID or a nonce shorter than 32 characters before any prompt is
        // shown; a 31-character nonce fails here with google_configuration_invalid.
        if (serverClientId == null || serverClientId.isBlank() || nonce == null || nonce.length() < 32) {
            emitSignal(
                    SIGN_IN_FAILED,
                    requestId,
                    "google_configuration_invalid",
                    "Missing client ID or nonce.");
            return;
        }

        GetSignInWithGoogleOption googleOption;
        // If the builder throws on bad input, that is reported as the same configuration error
        // instead of escaping to Godot.
        try {
            googleOption = new GetSignInWithGoogleOption.Builder(serverClientId)
                    .setNonce(nonce)
                    .build();
        } catch (RuntimeException error) {
            emitSignal(
                    SIGN_IN_FAILED,
                    requestId,
                    "google_configuration_invalid",
                    safeMessage(error));
            return;
        }

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleOption)
                .build();

        // Returns at once; the signal is emitted later from onResult or onError on the main
        // executor.
        credentialManager.getCredentialAsync(
                getActivity(),
                request,
                new CancellationSignal(),
                ContextCompat.getMainExecutor(getActivity()),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        Credential credential = response.getCredential();
                        // Only a CustomCredential whose type is the Google ID token type is
                        // accepted; any other credential falls through to
                        // google_credential_unexpected.
                        if (
                            credential instanceof CustomCredential
                                    && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                            .equals(credential.getType())) {
                            try {
                                // Parses the credential's data bundle; any exception here becomes
                                // google_token_parse_failed instead of propagating out of the
                                // callback.
                                GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential
                                        .createFrom(((CustomCredential) credential).getData());
                                emitSignal(
                                        SIGN_IN_SUCCEEDED,
                                        requestId,
                                        googleCredential.getIdToken());
                            } catch (Exception error) {
                                emitSignal(
                                        SIGN_IN_FAILED,
                                        requestId,
                                        "google_token_parse_failed",
                                        safeMessage(error));
                            }
                            // Stops here so a handled Google credential never also emits the
                            // unexpected-type failure.
                            return;
                        }

                        emitSignal(
                                SIGN_IN_FAILED,
                                requestId,
                                "google_credential_unexpected",
                                "Unexpected credential type.");
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        // A null type falls back to the generic failure code.
                        String errorType = error.getType() == null
                                ? "google_sign_in_failed"
                                : error.getType();
                        // Any type containing "cancel" in any letter case maps to
                        // google_sign_in_cancelled; for example a type ending in USER_CANCELED
                        // lowercases to user_canceled, which matches.
                        String code = errorType.toLowerCase().contains("cancel")
                                ? "google_sign_in_cancelled"
                                : "google_sign_in_failed";
                        emitSignal(
                                SIGN_IN_FAILED,
                                requestId,
                                code,
                                safeMessage(error));
                    }
                });
    }

    @UsedByGodot
    public void clearCredentialState() {
        // Both callbacks are empty, so the script gets no signal whether clearing succeeds or
        // fails.
        credentialManager.clearCredentialStateAsync(
                new ClearCredentialStateRequest(
                        ClearCredentialStateRequest.TYPE_CLEAR_CREDENTIAL_STATE),
                null,
                ContextCompat.getMainExecutor(getActivity()),
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result) {
                    }

                    @Override
                    public void onError(ClearCredentialException error) {
                    }
                });
    }

    /**
     * Falls back to the exception's simple class name when it has no message, so the failure
     * message is never null; a message-less IllegalStateException yields "IllegalStateException".
     */
    private String safeMessage(Throwable error) {
        return error.getMessage() == null
                ? error.getClass().getSimpleName()
                : error.getMessage();
    }
}
