package com.eltator.gamesdk.utils;

import android.content.Context;

public class TwUtils {

    /**
     * The id of the app's resource of that type and name, or 0 when the app has none.
     */
    public static int addRInfo(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
