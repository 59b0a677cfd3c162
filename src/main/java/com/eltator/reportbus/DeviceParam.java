/*
 * Each getter is static and independent of the others. The getters that need a Context take the
 * Application from the Inspector singleton, so the Inspector's application must be set before they
 * are called or they throw a NullPointerException. Most results are strings, with "" where a value
 * can't be read.
 */
package com.eltator.reportbus;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device and app values of the common parameters, read through the Inspector's Application.
 */
public class DeviceParam {

    public static String getOs() {
        return "android";
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        // String.valueOf turns a null versionName into "null", not "".
        return info == null ? "" : String.valueOf(info.versionName);
    }

    public static String getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        // getLongVersionCode needs API 28. It puts versionCodeMajor in the high 32 bits, so a
        // plain versionCode of 12 gives "12".
        return info == null ? "" : String.valueOf(info.getLongVersionCode());
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    @SuppressWarnings("deprecation")
    public static String getNetWordType() {
        ConnectivityManager manager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network gives "". Otherwise the result is the network's
        // type name, such as "WIFI" or "MOBILE".
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    public static String getMemoy() {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // totalMem is the device's total RAM in bytes, written as a decimal string.
        return String.valueOf(info.totalMem);
    }

    public static String getCpuHardWare() {
        return Build.HARDWARE;
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getCpuMaxFrequency() {
        // Reads cpu0's highest frequency from sysfs, which is given in kHz. A file that is missing
        // or can't be read gives "".
        try (BufferedReader reader = new BufferedReader(
                new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            return "";
        }
    }

    public static String getDiskSize() {
        // This and the remaining-space figure are both in bytes, measured on the data partition.
        return String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
    }

    public static String getRemainDiskSize() {
        return String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes());
    }

    public static String getResolution() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Gives the pixel width and then the height in the current orientation, for example
        // "1080x2340".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    private static Context getContext() {
        return Inspector.getInspector().getApplication();
    }

    private static PackageInfo getPackageInfo() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
