/*
 * Loads each third-party SDK plugin by reflection from the class named by its type, and forwards
 * method calls to it. Both isPluginExist and invoke go through one synchronized cache, so each
 * type is loaded at most once per process, even when loading fails, and both methods share the
 * same instance.
 */
package com.lanvelor.common.thrid_sdk_factory;

import android.app.Activity;

import com.welvaren.utils.Ut;

import java.util.EnumMap;
import java.util.Map;

/**
 * 第三方 SDK 插件工厂：插件在构建中时按类名加载
 */
public class FNThirdSdkFactory {

    private static FNThirdSdkFactory instance;

    private final Map<FNThirdSdkType, FNThirdSdkPlugin> plugins = new EnumMap<>(FNThirdSdkType.class);

    private FNThirdSdkFactory() {
    }

    public static FNThirdSdkFactory getInstance() {
        if (instance == null) {
            synchronized (FNThirdSdkFactory.class) {
                if (instance == null) {
                    instance = new FNThirdSdkFactory();
                }
            }
        }
        return instance;
    }

    public boolean isPluginExist(FNThirdSdkType type) {
        return plugin(type) != null;
    }

    /**
     * The cache stores null when the class cannot be found or built, so a missing plugin is not
     * retried and later calls see it as absent. A plugin class needs a no-argument constructor.
     */
    private synchronized FNThirdSdkPlugin plugin(FNThirdSdkType type) {
        if (!plugins.containsKey(type)) {
            FNThirdSdkPlugin plugin = null;
            try {
                plugin = (FNThirdSdkPlugin) Class.forName(type.getPluginClass()).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                Ut.logBaseE("FNThirdSdkFactory", "plugin not found: " + type);
            }
            plugins.put(type, plugin);
        }
        return plugins.get(type);
    }

    /**
     * Hands the call to the type's plugin. A missing plugin or method answers state 1.
     */
    public boolean invoke(Activity activity, String method, FNThirdSdkType type, FNThirdSdkParams params,
                          FNThirdSdkCallback callback) {
        FNThirdSdkPlugin plugin = plugin(type);
        if (plugin != null && plugin.invoke(activity, method, params, callback)) {
            return true;
        }
        if (callback != null) {
            callback.onCallback(1, type + " does not support " + method, params);
        }
        return false;
    }
}
