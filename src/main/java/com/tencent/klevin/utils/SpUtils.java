/*
 * Reads and writes booleans in one private preferences file.
 */
package com.tencent.klevin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's preferences, in one store.
 */
public class SpUtils {
    private static final String NAME = "klevin_sp";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply writes to disk in the background, and reads through the same store see the new
        // value at once.
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
