/*
 * Reads the agent and site entries from the game's meta-data through TWHttpUtils and turns them
 * into strings, giving "" where the key is missing so callers never see null.
 */
package com.eltator.gamesdk.base;

import android.content.Context;

import com.eltator.game.sdk.utils.TWHttpUtils;

/**
 * The game's agent and site ids, from its meta-data.
 */
public class CommonFunctionUtils {

    public static String getAgentId(Context context) {
        return getMetaDataString(context, "ELTATOR_AGENTID");
    }

    public static String getSiteId(Context context) {
        return getMetaDataString(context, "ELTATOR_SITEID");
    }

    /**
     * A non-string entry is converted with String.valueOf, so an int entry of 7 comes back as "7".
     */
    private static String getMetaDataString(Context context, String key) {
        Object value = TWHttpUtils.getObjectFromMateData(context, key);
        return value == null ? "" : String.valueOf(value);
    }
}
