/*
 * Hides unchecked generic casts; a wrong type fails only where the result is used.
 */
package com.miretec.oauth.utils;

/**
 * 类型转换工具
 */
public final class CastUtils {

    private CastUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        return (T) object;
    }
}
