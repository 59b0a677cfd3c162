/*
 * TwHttpUtils calls onResponse or onFailure on the main thread, and each call ends in one call of
 * either onNext or onErrorData. By default onErrorData forwards only the code and message to
 * onError, so a subclass usually implements just onError and onNext.
 */
package com.eltator.gamesdk.net.http;

import com.eltator.gamesdk.net.model.BaseData;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Parses the backend's answer into T: ret 1 goes to onNext, anything else to onErrorData, with
 * code -1 when there was no usable answer.
 */
public abstract class Callback<T extends BaseData> implements CommonCallback {

    /**
     * One Gson is shared by every callback, since Gson holds no per-call state.
     */
    private static final Gson GSON = new Gson();

    private final Class<T> clazz;

    public Callback(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public void onResponse(String url, String parameters, String json) {
        T response;
        try {
            response = GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            onErrorData(-1, e.getMessage(), url, parameters, json);
            return;
        }
        // Gson returns null for an empty body, such as an empty 200 answer, and this counts as
        // failure code -1.
        if (response == null) {
            onErrorData(-1, "empty answer", url, parameters, json);
        } else if (response.getRet() == 1) {
            onNext(response);
        } else {
            onErrorData(response.getRet(), response.getMsg(), url, parameters, json);
        }
    }

    @Override
    public void onFailure(String url, String parameters, String message, String json) {
        onErrorData(-1, message, url, parameters, json);
    }

    /**
     * A subclass can override this to see the url, the form and the raw body as well. The default
     * drops them.
     */
    public void onErrorData(int code, String error, String url, String parameters, String json) {
        onError(code, error);
    }

    protected abstract void onError(int code, String error);

    protected abstract void onNext(T response);
}
