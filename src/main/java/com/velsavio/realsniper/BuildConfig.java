package com.velsavio.realsniper;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velsavio.realsniper";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 500262;
    public static final String VERSION_NAME = "500262";
}
