/*
 * Bundles response metadata around a status code: the options used, the retry count, start and end
 * times, and whether the result came from cache. The status code is stored in the inherited code
 * field.
 */
package com.welvaren.utils.http.core.response;

import com.welvaren.utils.http.HttpOptions;

public class ResponseInfo extends BaseResponse {
    public int retryCount;
    public long startTime;
    public long endTime;
    public boolean fromCache;
    public HttpOptions config;

    public ResponseInfo(int statusCode, HttpOptions config, int retryCount, long startTime, long endTime, boolean fromCache) {
        super();
        this.code = statusCode;
        this.retryCount = retryCount;
        this.startTime = startTime;
        this.endTime = endTime;
        this.fromCache = fromCache;
        this.config = config;
    }

    public HttpOptions getConfig() {
        return config;
    }
}
