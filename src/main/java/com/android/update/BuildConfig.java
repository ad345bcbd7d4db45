package com.android.update;

public final class BuildConfig {
public static final boolean DEBUG = false;
public static final String APPLICATION_ID = "com.chipmunk.weupdate";
public static final String BUILD_TYPE = "release";
public static final String FLAVOR = "chipmunk";
public static final int VERSION_CODE = 1126;
public static final String VERSION_NAME = "2.0.43.5";
}
