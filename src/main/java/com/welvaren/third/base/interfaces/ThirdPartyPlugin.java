package com.welvaren.third.base.interfaces;

import android.content.Context;

import com.welvaren.third.callback.ResultCallback;
import com.welvaren.third.data.DataMap;

/**
 * 第三方 SDK 的一个模块
 */
public interface ThirdPartyPlugin {
    /**
     * @return false when the module could not start
     */
    boolean init(Context context, DataMap map, ResultCallback callback);
}
