package com.lanvelor.common.thrid_sdk_factory;

public interface FNThirdSdkCallback {
    /**
     * @param state 0 success, 1 failure, 2 cancel
     */
    void onCallback(int state, String msg, FNThirdSdkParams ext);
}
