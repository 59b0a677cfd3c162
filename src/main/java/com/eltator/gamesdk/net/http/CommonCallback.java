package com.eltator.gamesdk.net.http;

/**
 * What TwHttpUtils calls, on the main thread, when a post ends.
 */
public interface CommonCallback {

    /**
     * The backend answered with an HTTP success and this body.
     */
    void onResponse(String url, String parameters, String json);

    /**
     * The post got no answer, or an HTTP error whose body, if any, is json.
     */
    void onFailure(String url, String parameters, String message, String json);
}
