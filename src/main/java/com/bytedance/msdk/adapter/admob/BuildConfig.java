package com.bytedance.msdk.adapter.admob;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.msdk.adapter.admob";

    @Deprecated
    public static final String APPLICATION_ID = "com.bytedance.msdk.adapter.admob";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final String ADMOB_VERSION_ADAPTER = "17.2.0";

    public static final String VERSION_NAME = "3.2.2";

    public static final String FLAVOR = "";

    public static final int VERSION_CODE = 1;
}
