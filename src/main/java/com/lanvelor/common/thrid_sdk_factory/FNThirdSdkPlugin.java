package com.lanvelor.common.thrid_sdk_factory;

import android.app.Activity;

/**
 * 一个第三方 SDK 插件，由 FNThirdSdkFactory 按类型加载
 */
public interface FNThirdSdkPlugin {
    /**
     * @return false when the plugin has no such method
     */
    boolean invoke(Activity activity, String method, FNThirdSdkParams params, FNThirdSdkCallback callback);
}
