package com.eltator.game.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the game's application meta-data.
 */
public class TWHttpUtils {

    /**
     * The value of the application meta-data key, or null when it is missing.
     */
    public static Object getObjectFromMateData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The numeric value of the application meta-data key, or 0 when it is missing.
     */
    public static int getIntFromMateData(Context context, String key) {
        Object value = getObjectFromMateData(context, key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
