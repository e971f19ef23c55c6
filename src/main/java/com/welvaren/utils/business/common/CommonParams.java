/*
 * Holds the common headers and params of a request in two live, insertion-ordered maps, which
 * callers fill and read directly through the getters.
 */
package com.welvaren.utils.business.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 公共请求参数：请求头和请求参数
 */
public class CommonParams {
    /**
     * LinkedHashMap keeps entries in the order they were put, so they are read back in that order.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
