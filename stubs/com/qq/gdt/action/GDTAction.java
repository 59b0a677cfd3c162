// Stand-in for Tencent's GDT action SDK (an ad service, not served by any registry): it sends
// nothing and logs one line per call, tag "GDTAction", with what it got.
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class GDTAction {

    private static PrivateController privateController;

    public static void init(Context context, String actionSetId, String secretKey, String channelId) {
        Log.i("GDTAction", "init actionSetId=" + actionSetId + ", secretKey=" + secretKey + ", channelId=" + channelId);
    }

    public static void setPrivateController(PrivateController controller) {
        privateController = controller;
        Log.i("GDTAction", "setPrivateController " + controller);
    }

    public static void logAction(String actionType) {
        logAction(actionType, null);
    }

    public static void logAction(String actionType, JSONObject actionParam) {
        String imei = null;
        if (privateController != null && privateController.isCanUsePhoneState()) {
            imei = privateController.getDevImei();
        }
        Log.i("GDTAction", "logAction " + actionType + " " + actionParam + " imei=" + imei);
    }
}
