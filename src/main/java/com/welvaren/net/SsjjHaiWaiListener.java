package com.welvaren.net;

public interface SsjjHaiWaiListener {
    /**
     * @param code 0 success, 1 failure, 2 cancel
     */
    void onCallback(int code, String msg, SsjjHaiWaiParams params);
}
