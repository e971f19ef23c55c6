/*
 * Keeps the app id that init reads from the manifest meta-data, and builds the common headers and
 * params that SDK requests carry. Each call reads the current user from SdkManager, so the uid and
 * token follow the latest login. Before a login, the empty user gives empty values.
 */
package com.welvaren.base.plugin.base.init.data;

import android.content.Context;

import com.welvaren.base.plugin.base.SdkManager;
import com.welvaren.base.plugin.base.login.user.data.UserInfo;
import com.welvaren.utils.Ut;
import com.welvaren.utils.business.common.CommonParams;
import com.welvaren.utils.business.device.DeviceInfo;

/**
 * 应用信息（取自 meta-data），以及每个 SDK 请求带的公共参数
 */
public class AppInfo {

    public static final String META_APP_ID = "com.welvaren.sdk.appid";

    private static AppInfo instance;

    private String appId = "";

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        if (instance == null) {
            synchronized (AppInfo.class) {
                if (instance == null) {
                    instance = new AppInfo();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        appId = Ut.getMetaDataString(context, META_APP_ID);
    }

    /**
     * The Timestamp header (seconds) and the params app_id, device_id, uid and token. An empty
     * uid takes the logged-in user's.
     */
    public CommonParams getCommonHttpRequestInfo(String uid) {
        UserInfo user = SdkManager.getInstance().getUserInfo();
        CommonParams params = new CommonParams();
        // Integer division drops the milliseconds, so 1234567 ms becomes "1234".
        params.getHeaders().put("Timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.getParams().put("app_id", appId);
        params.getParams().put("device_id", DeviceInfo.getInstance().getDeviceId());
        // The token always comes from the logged-in user, even when a different uid is passed.
        params.getParams().put("uid", Ut.isStringEmpty(uid) ? user.uid : uid);
        params.getParams().put("token", user.token);
        return params;
    }
}
