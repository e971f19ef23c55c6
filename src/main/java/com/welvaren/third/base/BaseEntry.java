package com.welvaren.third.base;

import android.content.Context;
import android.content.Intent;

import com.welvaren.third.callback.ResultCallback;

/**
 * 第三方 SDK 入口的基类
 */
public abstract class BaseEntry {

    /** the game's configuration of this SDK; null until setSdkInfo */
    protected SdkInfo sdkInfo;

    /** which of this SDK's libraries the build holds, read once from the hasXLibs methods */
    protected final boolean hasEventLibs;
    protected final boolean hasLoginLibs;
    protected final boolean hasPurchaseLibs;
    protected final boolean hasPushLibs;

    protected BaseEntry() {
        hasEventLibs = hasEventLibs();
        hasLoginLibs = hasLoginLibs();
        hasPurchaseLibs = hasPurchaseLibs();
        hasPushLibs = hasPushLibs();
    }

    public void setSdkInfo(SdkInfo sdkInfo) {
        this.sdkInfo = sdkInfo;
    }

    public abstract boolean hasSocialLibs();

    public abstract boolean hasPushLibs();

    public abstract boolean hasAdLibs();

    public abstract boolean hasEventLibs();

    public abstract boolean hasLoginLibs();

    public abstract boolean hasPurchaseLibs();

    public abstract boolean hasCustomerServiceLibs();

    public abstract void init(Context context);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data, ResultCallback callback);

    public abstract void release();
}
