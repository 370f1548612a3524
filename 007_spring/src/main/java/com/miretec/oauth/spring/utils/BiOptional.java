/*
 * Pair held in final fields and exposed only through ifPresent, which calls the consumer when both
 * values are non-null. The of method rejects nulls with a NullPointerException, while ofNullable
 * and empty accept them, which makes ifPresent a no-op.
 */
package com.miretec.oauth.spring.utils;

import java.util.Objects;
import java.util.function.BiConsumer;

/**
 * @Desc 统一对象存储
 */
public class BiOptional<T, S> {
    private final T first;
    private final S second;

    public static <T, S> BiOptional<T, S> of(T t, S s) {
        return new BiOptional<>(Objects.requireNonNull(t), Objects.requireNonNull(s));
    }

    public static <T, S> BiOptional<T, S> ofNullable(T t, S s) {
        return new BiOptional<>(t, s);
    }

    public static <T, S> BiOptional<T, S> empty() {
        return new BiOptional<>(null, null);
    }


    public void ifPresent(BiConsumer<T, S> consumer) {
        if (null != first && null != second) {
            consumer.accept(first, second);
        }
    }

    public BiOptional(final T first, final S second) {
        this.first = first;
        this.second = second;
    }
}
