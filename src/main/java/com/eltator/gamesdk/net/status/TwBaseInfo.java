package com.eltator.gamesdk.net.status;

/**
 * The game's app id and key, set by the SDK's init.
 */
public class TwBaseInfo {

    public static String gAppId;
    public static String gAppKey;
}
