package com.elrotro.mgarden;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elrotro.bk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 68;
    public static final String VERSION_NAME = "2.7.8";
}
