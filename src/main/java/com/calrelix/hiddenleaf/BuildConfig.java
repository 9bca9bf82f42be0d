package com.calrelix.hiddenleaf;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.calrelix.hiddenleaf";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 20399;
    public static final String VERSION_NAME = "0.2.3";
}
