/*
 * Ordered object map passed between modules: keys keep insertion order, a repeated put overwrites,
 * and get answers null for an absent key.
 */
package com.welvaren.third.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 第三方模块之间传递的数据
 */
public class DataMap {
    private final Map<String, Object> data = new LinkedHashMap<>();

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public Set<String> keySet() {
        return data.keySet();
    }
}
