/*
 * Lets a Godot game request Google Play Integrity standard tokens. Godot calls requestToken with a
 * cloud project number, a 64-character request hash and a request id. Results come back later as a
 * token_received or integrity_error signal carrying that same id. A token provider is prepared
 * once per project number and cached in fields that are guarded by the plugin's own monitor. A
 * failed token request clears the cached provider, so the next call prepares a new one.
 */
package com.pellevik.integrity;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.lang.reflect.Method;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class World1PlayIntegrityPlugin extends GodotPlugin {
    /**
     * Arguments are the caller's request id, then the token string.
     */
    private static final SignalInfo TOKEN_RECEIVED = new SignalInfo(
            "token_received",
            String.class,
            String.class
    );

    /**
     * Arguments are the request id, an error code (-1 when none can be read), and either the
     * exception message or a fixed fallback key.
     */
    private static final SignalInfo INTEGRITY_ERROR = new SignalInfo(
            "integrity_error",
            String.class,
            Long.class,
            String.class
    );

    private final StandardIntegrityManager manager;

    private StandardIntegrityManager.StandardIntegrityTokenProvider provider;

    /**
     * This is null until the first successful prepare, and null never equals a boxed project
     * number.
     */
    private Long preparedProjectNumber;

    public World1PlayIntegrityPlugin(Godot godot) {
        super(godot);
        manager = IntegrityManagerFactory.createStandard(
                getActivity().getApplicationContext()
        );
    }

    @Override
    public String getPluginName() {
        return "World1PlayIntegrity";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        return Set.of(TOKEN_RECEIVED, INTEGRITY_ERROR);
    }

    @UsedByGodot
    public boolean isAvailable() {
        return true;
    }

    @UsedByGodot
    public void requestToken(
            String cloudProjectNumber,
            String requestHash,
            String requestId
    ) {
        long projectNumber;

        try {
            // Non-numeric, empty, out-of-range or null text all throw NumberFormatException here.
            projectNumber = Long.parseLong(cloudProjectNumber);
        } catch (NumberFormatException exception) {
            emitSignal(
                    INTEGRITY_ERROR,
                    requestId,
                    -1L,
                    "invalid_integrity_request"
            );
            return;
        }

        // Only the hash's length is checked, not its characters. For example, "0" parses but is
        // rejected here, as is a 63-character hash.
        if (projectNumber <= 0L || requestHash == null || requestHash.length() != 64) {
            emitSignal(
                    INTEGRITY_ERROR,
                    requestId,
                    -1L,
                    "invalid_integrity_request"
            );
            return;
        }

        // Reuse the prepared provider only for the same cloud project. The provider and its
        // project number are read together under the lock, as task callbacks set them.
        StandardIntegrityManager.StandardIntegrityTokenProvider cached;
        synchronized (this) {
            // A matching project number with a cleared provider still yields null, so the call
            // falls through to a fresh prepare.
            cached = Long.valueOf(projectNumber).equals(preparedProjectNumber) ? provider : null;
        }
        if (cached != null) {
            requestFromProvider(cached, requestHash, requestId);
            return;
        }

        // Calls made before any prepare succeeds each start their own prepare, and the last one to
        // succeed sets the cache.
        manager.prepareIntegrityToken(
                StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                        .setCloudProjectNumber(projectNumber)
                        .build()
        ).addOnSuccessListener(prepared -> {
            // Both fields are written in one block, so the check above never pairs a provider with
            // another project's number.
            synchronized (this) {
                provider = prepared;
                preparedProjectNumber = projectNumber;
            }

            // The local provider is used rather than the field, so a concurrent clear cannot
            // affect this request.
            requestFromProvider(prepared, requestHash, requestId);
        }).addOnFailureListener(exception ->
                emitSignal(
                        INTEGRITY_ERROR,
                        requestId,
                        integrityErrorCode(exception),
                        exception.getMessage() == null
                                ? "prepare_failed"
                                : exception.getMessage()
                )
        );
    }

    private void requestFromProvider(
            StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider,
            String requestHash,
            String requestId
    ) {
        tokenProvider.request(
                StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                        .setRequestHash(requestHash)
                        .build()
        ).addOnSuccessListener(response ->
                emitSignal(
                        TOKEN_RECEIVED,
                        requestId,
                        response.token()
                )
        ).addOnFailureListener(exception -> {
            // Drop the provider so the next request prepares a fresh one
            synchronized (this) {
                // preparedProjectNumber is kept, but a null provider is enough to force a new
                // prepare on the next call.
                provider = null;
            }

            emitSignal(
                    INTEGRITY_ERROR,
                    requestId,
                    integrityErrorCode(exception),
                    exception.getMessage() == null
                            ? "token_failed"
                            : exception.getMessage()
            );
        });
    }

    // Reads the error code reflectively, if the exception type provides one
    private long integrityErrorCode(Exception exception) {
        try {
            // getMethod finds only public methods. If the type has none by this name,
            // NoSuchMethodException falls to the catch and yields -1.
            Method method =
                    exception.getClass().getMethod("getErrorCode");

            Object result = method.invoke(exception);

            // A Number result is widened, so an Integer 3 becomes 3L. Null or any other type gives
            // -1.
            return result instanceof Number
                    ? ((Number) result).longValue()
                    : -1L;
        } catch (Exception ignored) {
            return -1L;
        }
    }
}
