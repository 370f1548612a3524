/*
 * Collection checks that treat null the same as an empty collection.
 */
package com.miretec.framework.utils;

import java.util.Collection;

/**
 * 集合工具
 */
public final class DataUtils {

    private DataUtils() {
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return null != collection && !collection.isEmpty();
    }
}
