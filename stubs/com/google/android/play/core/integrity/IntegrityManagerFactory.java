/*
 * Stand-in for the Play Integrity client's factory (the served client refuses any Play Store that
 * Google did not sign, so it cannot run here). Only the members that the plugin calls.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {

    private IntegrityManagerFactory() {
    }

    public static StandardIntegrityManager createStandard(Context context) {
        return new StandardIntegrityManager(context.getPackageName());
    }
}
