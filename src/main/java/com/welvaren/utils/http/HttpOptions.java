package com.welvaren.utils.http;

import com.welvaren.utils.http.core.bean.HttpResult;
import com.welvaren.utils.http.core.error.HttpError;

/**
 * 网络请求的回调，在主线程回调
 */
public abstract class HttpOptions {

    /**
     * Every HTTP answer arrives here, whatever its status; check HttpResult.isSuccess().
     */
    public abstract void onSuccess(HttpResult result);

    /**
     * The request got no HTTP answer, for example a refused connection.
     */
    public abstract void onFailure(HttpError error);
}
