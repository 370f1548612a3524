/*
 * Fails fast with an IllegalArgumentException carrying the caller's message.
 */
package com.miretec.framework.utils;

/**
 * 断言工具
 */
public final class Assert {

    private Assert() {
    }

    /**
     * 对象为null时抛出带有给定信息的IllegalArgumentException
     */
    public static void notNull(Object object, String message) {
        if (null == object) {
            throw new IllegalArgumentException(message);
        }
    }
}
