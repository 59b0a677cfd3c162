package com.eltator.report.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eltator.game.sdk.TWPayParams;

import org.json.JSONObject;

/**
 * Base of the report plug-ins. The SDK's report bus creates each plug-in and calls these hooks
 * while the game runs.
 */
public abstract class AbstractReport {

    public abstract void initLogReport(Application context);

    public abstract void onCreateReport(Activity activity, Bundle savedInstanceState);

    public void onResumeReport() {
    }

    public abstract void onLoginReport(String username, String orderNo);

    public abstract void onPayReport(TWPayParams payParams, String username, boolean getTwOrder);

    public void onExtension(JSONObject jsonObject) {
    }
}
