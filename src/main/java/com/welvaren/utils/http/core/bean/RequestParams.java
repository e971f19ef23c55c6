package com.welvaren.utils.http.core.bean;

import com.welvaren.utils.Ut;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 参数的配置
 */
public class RequestParams {
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * LinkedHashMap keeps insertion order, which fixes the key order in toJson and so in any
     * signature made from it.
     */
    private Map<String, String> params = new LinkedHashMap<>();

    private Map<String, Object> objectParams = new LinkedHashMap<>();

    public Map<String, Object> getObjectParams() {
        return objectParams;
    }

    /**
     * Package-private, so only classes in this package create instances.
     */
    RequestParams() {

    }

    /**
     * Backslashes must be replaced first. If quotes were escaped first, their added backslashes
     * would be doubled again. For example, a"b becomes a\"b. null becomes "".
     */
    private String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\b", "\\b").replace("\f", "\\f")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * 通过key，获取请求参数
     *
     * @param key
     *            请求参数对应的key
     * @return 返回参数
     */
    public String getParam(String key) {
        // Never returns null. A missing key, empty key or null map all give "".
        if (params == null || Ut.isStringEmpty(key)) {
            return "";
        }
        return params.get(key) != null ? params.get(key) : "";
    }

    /**
     * 添加参数
     *
     * @param key
     *            参数对应的key
     * @param value
     *            参数
     */
    public void putObject(String key, Object value) {
        if (objectParams != null && !Ut.isStringEmpty(key)) {
            objectParams.put(key, value);
        }
    }

    /**
     * 添加参数
     *
     * @param key
     *            参数对应的key
     * @param value
     *            参数
     */
    public void putParam(String key, String value) {
        // A null value is stored as "", so serialised values are never null.
        if (params != null && !Ut.isStringEmpty(key)) {
            params.put(key, value == null ? "" : value);
        }
    }

    /**
     * 添加 参数
     *
     * @param map
     *            参数对应的map
     */
    public void putAll(Map<String, String> map) {
        if (params != null) {
            // Empty keys are skipped and null values become "", matching putParam.
            if (map != null && map.size() >= 0) {
                for (String key : map.keySet()) {
                    if (!Ut.isStringEmpty(key)) {
                        String value = map.get(key) == null ? "" : map.get(key);
                        params.put(key, value);
                    }
                }
            }
        }
    }

    /***
     * 将参数 序列化为 json 格式
     * 
     * @return 返回参数 序列化之后参数
     */
    public String toJson() {
        // Every string param is written as a JSON string. For example, {a=1, b=x"y} gives
        // {"a":"1","b":"x\"y"}, and empty params give {}.
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        int size = params.size() + objectParams.size();
        int currentIndex = 0;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append("\"").append(escapeJson(entry.getKey())).append("\":")
                    .append("\"").append(escapeJson(entry.getValue())).append("\"");
            // Adds a comma after every entry except the last.
            if (currentIndex < size - 1) {
                sb.append(",");
            }
            currentIndex++;
        }
        // Object params follow, each in its JSON form (JSONObject.wrap): numbers, booleans, JSON
        // objects and arrays, maps and collections as they are, strings quoted.
        for (Map.Entry<String, Object> entry : objectParams.entrySet()) {
            Object value = JSONObject.wrap(entry.getValue());
            sb.append("\"").append(escapeJson(entry.getKey())).append("\":")
                    .append(value instanceof String ? "\"" + escapeJson((String) value) + "\"" : String.valueOf(value));
            if (currentIndex < size - 1) {
                sb.append(",");
            }
            currentIndex++;
        }
        sb.append("}");
        return sb.toString();
    }
}
