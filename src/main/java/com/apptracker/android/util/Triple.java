package com.apptracker.android.util;

/**
 * Holds three values, such as a resource's url, its file name and its pack path.
 */
public class Triple<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    // hidden strings are kept as they are given
    public static String unmask(String str) {
        return str;
    }

    public static String decodeString(String str) {
        return str;
    }

    public static String decode(String str) {
        return str;
    }

    public static String unscramble(String str) {
        return str;
    }
}
