package com.zenranor.wizpos.bridge;

/**
 * Build variables and their values for the current build variant.
 * Example:
 * - BuildConfig.VERSION_CODE is for android:versionCode
 * - BuildConfig.VERSION_NAME is for android:versionName
 * */

public final class BuildConfig {

    // Variant Full - EDITION is full while FLAVOR is also full
    public static final String APPLICATION_ID = "com.zenranor.wizpos.bridge";
    public static final String BUILD_TYPE = "release";
    public static final String EDITION = "full";

    public static final boolean HAS_HUB = false;
    public static final String FLAVOR = "full";


    public static final boolean DEBUG = false;

    // The name displayed to user
    public static final String VERSION_NAME = "1.2.1";

    // The internal version counter
    public static final int VERSION_CODE = 8;

    public static final String START_URL = "https://pos.shop.example/login/";

    public static final boolean WEBVIEW_DEBUG = false;
}
