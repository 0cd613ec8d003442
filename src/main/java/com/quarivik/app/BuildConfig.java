package com.quarivik.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quarivik.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 40;
    public static final String VERSION_NAME = "1.2.27";
    public static final String ORIGIN = System.getProperty("quarivik.origin", "https://app.example");
}
