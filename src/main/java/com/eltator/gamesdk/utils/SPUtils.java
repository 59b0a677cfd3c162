/*
 * Every read and write goes through one private preferences file in string form. So get returns a
 * String whatever the type of the default, and a stored 5 comes back as "5".
 */
package com.eltator.gamesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file. Values are kept as strings.
 */
public class SPUtils {

    private static final String FILE_NAME = "tw_sdk_data";

    public static Object get(Context context, String key, Object defaultValue) {
        return getPreferences(context).getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }

    public static void put(Context context, String key, Object value) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // it sees the new value. A null value removes the key.
        getPreferences(context).edit().putString(key, value == null ? null : String.valueOf(value)).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
