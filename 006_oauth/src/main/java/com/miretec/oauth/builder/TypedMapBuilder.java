/*
 * Chains with calls into a LinkedHashMap kept in call order. build returns that same live map, so
 * later with calls still change it. A repeated key keeps its first position but takes the last
 * value.
 */
package com.miretec.oauth.builder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 类型化Map构造器，保持插入顺序
 */
public class TypedMapBuilder<T> {

    private final Map<String, T> map = new LinkedHashMap<>();

    public static <T> TypedMapBuilder<T> builder() {
        return new TypedMapBuilder<>();
    }

    public static TypedMapBuilder<String> stringMapBuilder() {
        return new TypedMapBuilder<>();
    }

    public TypedMapBuilder<T> with(String key, T value) {
        map.put(key, value);
        return this;
    }

    public Map<String, T> build() {
        return map;
    }
}
