/*
 * A request error: a numeric code and a message. The factories set both values, while the
 * constructor sets only the message and leaves the code at 0.
 */
package com.welvaren.utils.http.core.error;

/**
 * 网络请求错误
 */
public class HttpError {
    private int code;
    private String message;

    public HttpError(String message) {
        this.message = message;
    }

    /**
     * The message is String.valueOf(e), the exception's toString, or "null" when e is null.
     */
    public static HttpError create(int code, Exception e) {
        HttpError error = new HttpError(String.valueOf(e));
        error.code = code;
        return error;
    }

    public static HttpError create(int code, String message) {
        HttpError error = new HttpError(message);
        error.code = code;
        return error;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
