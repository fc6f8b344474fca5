package com.zenlanix;

/**
 * Build-time configuration.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zenlanix";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";

    // Base URL for the remote rules.
    public static final String RULES_BASE_URL = "https://rules-host.example/rules/";
}
