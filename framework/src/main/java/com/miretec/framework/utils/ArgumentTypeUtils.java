/*
 * Finds the class that a subclass binds as the first type argument of a generic superclass.
 */
package com.miretec.framework.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 泛型参数工具
 */
public final class ArgumentTypeUtils {

    private ArgumentTypeUtils() {
    }

    /**
     * 沿父类向上查找第一个带泛型参数的父类，返回其第一个泛型参数的类型，未找到时为null
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getActualClass(Class<?> type) {
        for (Class<?> current = type; null != current && current != Object.class; current = current.getSuperclass()) {
            Type superType = current.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
                // Only the nearest parameterized superclass counts. If its first argument is a
                // type variable or a parameterized type such as List<Long>, the result is null
                // without looking further up.
                return argument instanceof Class ? (Class<T>) argument : null;
            }
        }
        return null;
    }
}
