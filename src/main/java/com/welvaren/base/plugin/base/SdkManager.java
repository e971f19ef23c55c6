package com.welvaren.base.plugin.base;

import android.content.Context;

import com.welvaren.base.plugin.base.init.data.AppInfo;
import com.welvaren.base.plugin.base.init.net.NetUrls;
import com.welvaren.base.plugin.base.login.user.data.UserInfo;
import com.welvaren.utils.Ut;
import com.welvaren.utils.business.device.DeviceInfo;

/**
 * SDK 入口：游戏启动时调用一次 init
 */
public class SdkManager {

    private static SdkManager instance;

    private Context context;
    private UserInfo userInfo;

    private SdkManager() {
    }

    public static SdkManager getInstance() {
        if (instance == null) {
            synchronized (SdkManager.class) {
                if (instance == null) {
                    instance = new SdkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the application context and reads the device, app and server settings from the
     * app's meta-data.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        DeviceInfo.getInstance().init(this.context);
        AppInfo.getInstance().init(this.context);
        NetUrls.init(this.context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * The SDK's login result goes through here; null logs the user out.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Never null: before a login this is an empty user.
     */
    public UserInfo getUserInfo() {
        return userInfo != null ? userInfo : new UserInfo();
    }

    public boolean isLogin() {
        return userInfo != null && !Ut.isStringEmpty(userInfo.uid) && !Ut.isStringEmpty(userInfo.token);
    }
}
