/*
 * Stand-in for Google's sign-in provider (a sign-in service, not rebuilt here). androidx.credentials
 * finds it through a service's androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data and builds a
 * new one for every call. It signs in the device's first com.google account and answers a Google ID
 * token computed from the request: an unsigned JWT naming the audience (server client ID), the nonce
 * and the account. A test may have the user dismiss the next prompt.
 */
package com.google.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class SignInWithGoogleProvider implements CredentialProvider {

    public static final String TAG = "SignInWithGoogle";

    private static boolean dismissNextPrompt;

    /** androidx.credentials builds it with the application's context; the calls bring their own. */
    public SignInWithGoogleProvider(Context context) {
    }

    /** Has the user dismiss the next sign-in prompt. */
    public static void dismissNextPrompt() {
        dismissNextPrompt = true;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(
            Context context,
            GetCredentialRequest request,
            CancellationSignal cancellationSignal,
            Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        if (dismissNextPrompt) {
            dismissNextPrompt = false;
            executor.execute(() -> callback.onError(
                    new GetCredentialCancellationException("The user dismissed the prompt.")));
            return;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption && accounts.length > 0) {
                GetSignInWithGoogleOption googleOption = (GetSignInWithGoogleOption) option;
                String claims = "{\"aud\":" + JSONObject.quote(googleOption.getServerClientId())
                        + ",\"nonce\":" + JSONObject.quote(googleOption.getNonce())
                        + ",\"email\":" + JSONObject.quote(accounts[0].name) + "}";
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                        .setId(accounts[0].name)
                        .setIdToken(unsignedJwt(claims))
                        .build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            }
        }
        executor.execute(() -> callback.onError(
                new NoCredentialException("No Google account on this device.")));
    }

    @Override
    public void onClearCredential(
            ClearCredentialStateRequest request,
            CancellationSignal cancellationSignal,
            Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        Log.i(TAG, "Credential state cleared.");
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(
            Context context,
            CreateCredentialRequest request,
            CancellationSignal cancellationSignal,
            Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(
                new CreateCredentialUnsupportedException("Sign in with Google creates no credential.")));
    }

    /**
     * Gives a JWT whose header names alg none and whose signature part is empty; a real Google ID
     * token is a JWT signed by Google.
     */
    private static String unsignedJwt(String claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8))
                + ".";
    }
}
