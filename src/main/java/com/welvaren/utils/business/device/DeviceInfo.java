/*
 * Singleton that caches the device's ANDROID_ID and the signing key read from manifest meta-data.
 * Both are "" until init(Context) has run, and init reads them again on every call.
 */
package com.welvaren.utils.business.device;

import android.content.Context;
import android.provider.Settings;

import com.welvaren.utils.Ut;

/**
 * 设备信息：设备id，以及签名用的 key（取自 meta-data）
 */
public class DeviceInfo {

    /** meta-data key of the key that request signatures are made with */
    public static final String META_SIGN_KEY = "com.welvaren.sdk.signkey";

    private static DeviceInfo instance;

    /**
     * Both fields start empty, so getters called before init return "" rather than null.
     */
    private String deviceId = "";
    private String signKey = "";

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before the getters are used. Calling it again re-reads both values.
     */
    public void init(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure can return null for ANDROID_ID, so null is stored as "" to keep the
        // "never null" rule of the getters.
        deviceId = androidId == null ? "" : androidId;
        // The result is "" when the meta-data key is missing or the package can't be read.
        signKey = Ut.getMetaDataString(context, META_SIGN_KEY);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSignKey() {
        return signKey;
    }
}
