package com.welvaren.utils.http.core.bean;

import com.welvaren.utils.http.core.error.HttpError;

import java.util.List;

/**
 * Outcome of one HTTP call, created through ResultBuilder: status code, URL, body, cache flag,
 * state, tag, params and an error. isSuccess judges the call by its status range alone. getError
 * supplies a generic error when none was recorded.
 */
public class HttpResult {
    private int statusCode;
    private String url;
    private String body;
    private boolean fromCache;

    /** response content type*/
    private String contentType;
    /** http connect spend time*/
    private long elapsedTime;
    /** 网络请求状态*/
    private String state;
    /** 请求标签*/
    private String requestTag;
    private List<Object> extras;
    private HttpError error;

    /** 请求参数*/
    private RequestParams params;

    /**
     * A null builder leaves every field at its default, so statusCode is 0 and isSuccess is false.
     */
    HttpResult(ResultBuilder builder) {
        if (builder != null) {
            this.statusCode = builder.statusCode;
            this.url = builder.url;
            this.body = builder.body;
            this.fromCache = builder.fromCache;
            this.contentType = builder.contentType;
            this.elapsedTime = builder.elapsedTime;
            this.state = builder.state;
            this.extras = builder.extras;
            this.error = builder.error;
            this.requestTag = builder.requestTag;
            this.params = builder.params;
        }

    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True only for 2xx codes: 204 passes, while 199 and 304 do not.
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * Never returns null. With no recorded error it creates a generic one, keeps it and returns
     * it, even when the call succeeded.
     */
    public HttpError getError() {

        if (error == null) {
            error = new HttpError("network result is empty!");
        }

        return error;
    }

    public String getRequestTag() {
        return requestTag;
    }

    /**
     * Collects result fields through chained setters that each return the builder; fields never
     * set keep Java defaults, for example statusCode 0 and a null body.
     */
    public static class ResultBuilder {

        private int statusCode;
        private String url;
        private String body;
        private boolean fromCache;

        /** 网络请求状态*/
        private String state;

        /** response content type*/
        private String contentType;
        /** http connect spend time*/
        private long elapsedTime;

        /** 备用字段*/
        private List<Object> extras;

        private HttpError error;

        /** 请求标签*/
        private String requestTag;

        /** 请求参数*/
        private RequestParams params;

        public ResultBuilder() {

        }

        public ResultBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        public ResultBuilder setStatusCode(int code) {
            this.statusCode = code;
            return this;
        }

        public ResultBuilder setElapsedTime(long time) {
            this.elapsedTime = time;
            return this;
        }

        public ResultBuilder setState(String state) {
            this.state = state;
            return this;
        }

        public ResultBuilder setParams(RequestParams params) {
            this.params = params;
            return this;
        }

        /**
         * Reads statusCode and body as they are at this moment, so set those first. A null
         * exception builds the error from the code and body instead.
         */
        public ResultBuilder setException(Exception e) {

            if (e != null) {
                error = HttpError.create(statusCode, e);
            } else {
                error = HttpError.create(statusCode, body);
            }
            return this;
        }

        public ResultBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ResultBuilder setFromCache(boolean cache) {
            this.fromCache = cache;
            return this;
        }

        public ResultBuilder setRequestTag(String tag) {
            this.requestTag = tag;
            return this;
        }

        public HttpResult build() {

            return new HttpResult(this);
        }

    }
}
