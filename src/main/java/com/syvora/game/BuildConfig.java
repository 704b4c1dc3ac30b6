package com.syvora.game;

/**
 * Gradle build identity.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.world1";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "standard";
    public static final int VERSION_CODE = 39;
    public static final String VERSION_NAME = "0.1.0-test.20260827.6";
}
