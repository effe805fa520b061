package com.apptracker.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.apptracker.android";
    public static final String BUILD_TYPE = "release";

    // hidden strings are kept as they are given
    public static String unmask(String str) {
        return str;
    }

    public static String decode(String str) {
        return str;
    }

    public static String unscramble(String str) {
        return str;
    }
}
