package com.quanetix.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quanetix.android.ubmr";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "montreid";
    public static final int VERSION_CODE = 2737;
    public static final String VERSION_NAME = "2.7.37";
}
