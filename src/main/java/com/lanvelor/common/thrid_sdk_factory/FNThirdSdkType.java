/*
 * Maps each plugin type to the fully qualified class name that the factory instantiates by
 * reflection.
 */
package com.lanvelor.common.thrid_sdk_factory;

/**
 * 第三方 SDK 插件的类型，以及实现该插件的类
 */
public enum FNThirdSdkType {
    RUSTORE("com.welvaren.third.rustore.core.RuStoreSdkPlugin");

    private final String pluginClass;

    FNThirdSdkType(String pluginClass) {
        this.pluginClass = pluginClass;
    }

    public String getPluginClass() {
        return pluginClass;
    }
}
