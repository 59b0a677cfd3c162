package com.eltator.gamesdk.net.model;

/**
 * The backend's answer: ret 1 is success, msg says why otherwise.
 */
public class BaseData {

    private int ret;
    private String msg;

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }
}
