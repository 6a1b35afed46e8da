/*
 * Reads and writes boolean and int settings in one private SharedPreferences file, fetched from
 * the given context on every call, so any context of the app reaches the same values.
 */
package com.tencent.kael.larklite.demo.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings, stored under their "key_*" names.
 */
public class AppSharedPreference {

    private static final String PREFERENCE_NAME = "larklite_settings";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    /**
     * apply updates the in-memory copy at once and writes to disk in the background, so a read
     * right after this call already sees the new value.
     */
    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }
}
