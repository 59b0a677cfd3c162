package com.eltator.gamesdk.statistics.util;

import android.content.Context;
import android.text.TextUtils;

import com.eltator.gamesdk.utils.SPUtils;

import java.util.UUID;

public class Util {

    private static final String DEVICE_ID_KEY = "device_uuid";

    /**
     * The device id: a random UUID made on the first call and kept in the SDK's preferences.
     */
    public static String getDeviceParams(Context context) {
        String deviceId = (String) SPUtils.get(context, DEVICE_ID_KEY, "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            SPUtils.put(context, DEVICE_ID_KEY, deviceId);
        }
        return deviceId;
    }
}
