package com.welvaren.utils.http.core.bean;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds the url a request is sent to.
 */
public class UrlBuilder {
    private final String reqUrl;
    private final HttpInfo.HttpMethod method;
    private final RequestParams params;

    public UrlBuilder(String reqUrl, HttpInfo.HttpMethod method, RequestParams params) {
        this.reqUrl = reqUrl;
        this.method = method;
        this.params = params;
    }

    /**
     * GET appends the params as a query. Other methods send the params in the body, so their url
     * is returned unchanged.
     */
    public String build() {
        if (method != HttpInfo.HttpMethod.GET || reqUrl == null || params == null || params.getParams().isEmpty()) {
            return reqUrl;
        }
        return append(reqUrl, params.getParams());
    }

    /**
     * The url with the map url-encoded (UTF-8) as its query, after "?" or, when the url has one,
     * "&".
     */
    public static String append(String url, Map<String, String> map) {
        return url + (url.contains("?") ? "&" : "?") + encode(map, "UTF-8");
    }

    /**
     * key=value pairs joined by "&", each part url-encoded with the given charset.
     */
    public static String encode(Map<String, String> map, String charset) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(entry.getKey(), charset)).append("=")
                        .append(URLEncoder.encode(entry.getValue(), charset));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return sb.toString();
    }
}
