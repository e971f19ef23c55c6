/*
 * Ordered string map: keySet keeps insertion order, a repeated key overwrites its value in place,
 * and get answers null for an absent key.
 */
package com.welvaren.net;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 接口参数：按加入顺序保存的键值对
 */
public class SsjjHaiWaiParams {
    private final Map<String, String> params = new LinkedHashMap<>();

    public void add(String key, String value) {
        params.put(key, value);
    }

    public String get(String key) {
        return params.get(key);
    }

    public Set<String> keySet() {
        return params.keySet();
    }
}
