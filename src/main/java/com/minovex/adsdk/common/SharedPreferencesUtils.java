/*
 * Caches one SharedPreferences object per file name in a concurrent map and wraps typed get/set
 * calls over the default file. Writes use apply(), so they reach memory at once and disk
 * asynchronously; getters return 0 or the given default for missing keys.
 */
package com.minovex.adsdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static helpers over SharedPreferences. Every accessor except getPreferences(context, name) uses
 * the "minovex_adconfig" file.
 */
public class SharedPreferencesUtils {

    /**
     * Keyed by preferences file name; entries are never removed, so each name's object is created
     * once and then reused.
     */
    private final static Map<String, SharedPreferences> sSharedPreferencesMap = new ConcurrentHashMap<>();

    private static SharedPreferences getPreferences(Context context) {
        return getPreferences(context, "minovex_adconfig");
    }

    public static SharedPreferences getPreferences(Context context, String preferencesName) {
        // On a cache miss the context is required; on a hit it is not used at all.
        if (!sSharedPreferencesMap.containsKey(preferencesName)) {
            sSharedPreferencesMap.put(preferencesName, context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE));
        }
        return sSharedPreferencesMap.get(preferencesName);

    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String value) {
        getEditor(context).putString(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return getPreferences(context).getLong(key, 0);
    }

    /**
     * Takes an int but stores it with putLong, so the value widens to long and reads back through
     * getLong.
     */
    public static void setLong(Context context, String key, int value) {
        getEditor(context).putLong(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void setInt(Context context, String key, int value) {
        getEditor(context).putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).apply();
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

}
