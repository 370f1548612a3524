/*
 * Collection helpers; getIdentifiers maps each element to its key, keeping order and any
 * duplicates or nulls the key function returns.
 */
package com.miretec.oauth.utils;

import com.miretec.oauth.common.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * 集合工具
 */
public final class ContainUtils {

    private ContainUtils() {
    }

    /**
     * 按顺序取出每个元素的标识
     */
    public static <T, K> List<K> getIdentifiers(List<T> list, Function<T, K> keyFunction) {
        List<K> identifiers = new ArrayList<>();
        for (T data : list) {
            identifiers.add(keyFunction.apply(data));
        }
        return identifiers;
    }
}
