/*
 * Builds, on the first call, a map of app identity, channel, signing fingerprints and device
 * hardware details, and returns that same cached map on later calls. Values come from static SDK
 * info, manifest metadata, the Application held by Inspector, and DeviceParam.
 */
package com.eltator.logreport.sdk;

import android.app.Application;

import com.eltator.game.sdk.utils.TWHttpUtils;
import com.eltator.gamesdk.base.CommonFunctionUtils;
import com.eltator.gamesdk.net.status.TwBaseInfo;
import com.eltator.gamesdk.statistics.util.Util;
import com.eltator.gamesdk.utils.GetSingInfoUtils;
import com.eltator.reportbus.DeviceParam;
import com.eltator.reportbus.IGameParam;
import com.eltator.reportbus.Inspector;

import java.util.HashMap;

public class GameParam implements IGameParam {

    /**
     * Filled on the first call and reused afterwards. Callers get the same mutable map instance,
     * so any change a caller makes is seen by later callers.
     */
    private HashMap<String, String> gameParams;

    @Override
    public HashMap<String, String> getGameParams() {
        // Device values such as network type and remaining disk size are captured once and never
        // refreshed.
        if (gameParams != null) {
            return gameParams;
        }
        Application context = Inspector.getInspector().getApplication();
        gameParams = new HashMap<>();
        gameParams.put("appid", TwBaseInfo.gAppId);
        gameParams.put("app_key", TwBaseInfo.gAppKey);
        // kdVersion and sdkversion carry the same fixed string.
        gameParams.put("kdVersion", "1.9.3");
        gameParams.put("sdkversion", "1.9.3");
        gameParams.put("sdkVersionCode", "1");
        // The channel id is read from manifest metadata as an int and stored as its decimal
        // string.
        gameParams.put("mtype", String.valueOf(TWHttpUtils.getIntFromMateData(context, "ELTATOR_CHANNELID")));
        gameParams.put("agent_id", CommonFunctionUtils.getAgentId(context));
        gameParams.put("placeid", CommonFunctionUtils.getSiteId(context));
        gameParams.put("signatureMD5", GetSingInfoUtils.signatureMD5(context));
        gameParams.put("signatureSHA1", GetSingInfoUtils.signatureSHA1(context));
        gameParams.put("signatureSHA256", GetSingInfoUtils.signatureSHA256(context));

        gameParams.put("os", DeviceParam.getOs());
        // One app version name fills both version and appVersion.
        String version = DeviceParam.getAppVersionName();
        gameParams.put("version", version);
        gameParams.put("appVersion", version);
        gameParams.put("appVersionCode", DeviceParam.getAppVersionCode());
        gameParams.put("devicebrand", DeviceParam.getDeviceBrand());
        gameParams.put("model", DeviceParam.getDeviceModel());
        gameParams.put("systemversion", DeviceParam.getSystemVersion());
        gameParams.put("mnos", DeviceParam.getNetWordType());
        gameParams.put("uuid", Util.getDeviceParams(context));

        gameParams.put("memory", DeviceParam.getMemoy());
        gameParams.put("cpu_name", DeviceParam.getCpuHardWare());
        gameParams.put("cpu_count", String.valueOf(DeviceParam.getCpuCount()));
        gameParams.put("cpu_max_frequency", DeviceParam.getCpuMaxFrequency());
        gameParams.put("disk_size", DeviceParam.getDiskSize());
        gameParams.put("remain_disk_size", DeviceParam.getRemainDiskSize());
        gameParams.put("resolution", DeviceParam.getResolution());
        return gameParams;
    }
}
