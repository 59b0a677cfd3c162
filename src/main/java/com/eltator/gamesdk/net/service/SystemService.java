/*
 * Sends an error report as a form post through TwHttpUtils and handles the answer with a Callback
 * of BaseData. The method returns at once, and the outcome appears only in the "gamesdk" log.
 */
package com.eltator.gamesdk.net.service;

import android.util.Log;

import com.eltator.gamesdk.net.http.Callback;
import com.eltator.gamesdk.net.http.TwHttpUtils;
import com.eltator.gamesdk.net.model.BaseData;

/**
 * Uploads the SDK's errors to the backend.
 */
public class SystemService {

    /**
     * A stateless, eagerly made singleton. Each call starts its own post.
     */
    private static final SystemService INSTANCE = new SystemService();

    public static SystemService getInstance() {
        return INSTANCE;
    }

    /**
     * Posts the error as do=error_up; the answer is only logged.
     */
    public void asyncErrorUpInfoData(String tag, String message, String type) {
        // If tag, message or type is null, addParams leaves that field out of the form instead of
        // sending it empty.
        TwHttpUtils.getInstance()
                .post()
                .url("https://report.gamesdk.example/api/sdk_up_data.php")
                .addDo("error_up")
                .addParams("tag", tag)
                .addParams("msg", message)
                .addParams("type", type)
                .build()
                .execute(new Callback<BaseData>(BaseData.class) {
                    @Override
                    protected void onError(int code, String error) {
                        // Code -1 means there was no usable answer, such as a network error or a
                        // body that would not parse. Any other code is the backend's ret.
                        Log.i("gamesdk", "SystemService error_up failed: " + code + ", " + error);
                    }

                    @Override
                    protected void onNext(BaseData response) {
                        Log.i("gamesdk", "SystemService error_up: " + response.getMsg());
                    }
                });
    }
}
