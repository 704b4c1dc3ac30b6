/*
 * Stand-in for the Play Integrity standard API (see IntegrityManagerFactory). Tokens are computed
 * from the request: an unsigned JWT naming the app's package, the cloud project number and the
 * request hash, claiming no verdict. A test may make the next preparation or token request fail.
 */
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public class StandardIntegrityManager {

    private static StandardIntegrityException nextPreparationFailure;

    private static StandardIntegrityException nextTokenRequestFailure;

    private final String packageName;

    StandardIntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    /** Makes the next preparation fail with this code and message. */
    public static void failNextPreparation(int errorCode, String message) {
        nextPreparationFailure = new StandardIntegrityException(errorCode, message);
    }

    /** Makes the next token request fail with this code and message. */
    public static void failNextTokenRequest(int errorCode, String message) {
        nextTokenRequestFailure = new StandardIntegrityException(errorCode, message);
    }

    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(
            PrepareIntegrityTokenRequest request) {
        StandardIntegrityException failure = nextPreparationFailure;
        nextPreparationFailure = null;
        return failure != null
                ? Tasks.forException(failure)
                : Tasks.forResult(new StandardIntegrityTokenProvider(packageName, request.cloudProjectNumber));
    }

    /** Its builder is the request itself: setCloudProjectNumber, then build. */
    public static final class PrepareIntegrityTokenRequest {

        private long cloudProjectNumber;

        public static PrepareIntegrityTokenRequest builder() {
            return new PrepareIntegrityTokenRequest();
        }

        public PrepareIntegrityTokenRequest setCloudProjectNumber(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
            return this;
        }

        public PrepareIntegrityTokenRequest build() {
            return this;
        }
    }

    /** Its builder is the request itself: setRequestHash, then build. */
    public static final class StandardIntegrityTokenRequest {

        private String requestHash;

        public static StandardIntegrityTokenRequest builder() {
            return new StandardIntegrityTokenRequest();
        }

        public StandardIntegrityTokenRequest setRequestHash(String requestHash) {
            this.requestHash = requestHash;
            return this;
        }

        public StandardIntegrityTokenRequest build() {
            return this;
        }
    }

    public static final class StandardIntegrityTokenProvider {

        private final String packageName;

        private final long cloudProjectNumber;

        private StandardIntegrityTokenProvider(String packageName, long cloudProjectNumber) {
            this.packageName = packageName;
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
            StandardIntegrityException failure = nextTokenRequestFailure;
            nextTokenRequestFailure = null;
            if (failure != null) {
                return Tasks.forException(failure);
            }
            String claims = "{\"requestPackageName\":" + JSONObject.quote(packageName)
                    + ",\"cloudProjectNumber\":" + cloudProjectNumber
                    + ",\"requestHash\":" + JSONObject.quote(request.requestHash) + "}";
            return Tasks.forResult(new StandardIntegrityToken(unsignedJwt(claims)));
        }
    }

    public static final class StandardIntegrityToken {

        private final String token;

        private StandardIntegrityToken(String token) {
            this.token = token;
        }

        public String token() {
            return token;
        }
    }

    private static String unsignedJwt(String claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8))
                + ".";
    }
}
