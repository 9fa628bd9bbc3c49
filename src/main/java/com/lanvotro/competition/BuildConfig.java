package com.lanvotro.competition;

/** Build configuration constants. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lanvotro.competition";
    public static final String BUILD_TYPE = "beta";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0-beta.2";
    public static final boolean IS_BETA = true;
}
