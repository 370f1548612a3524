/*
 * A one-method function from T to R, separate from java.util.function.Function.
 */
package com.miretec.oauth.common;

/**
 * 函数接口
 */
public interface Function<T, R> {

    R apply(T t);
}
