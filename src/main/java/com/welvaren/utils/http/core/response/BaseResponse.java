/*
 * Base type for parsed server answers, holding only the numeric status code.
 */
package com.welvaren.utils.http.core.response;

public class BaseResponse {
    /** 状态码 */
    public int code;
}
