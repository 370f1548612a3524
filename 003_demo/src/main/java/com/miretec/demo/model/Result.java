/*
 * Uniform response envelope; code 0 with "success" for ok, 1 with the given message and no data
 * for error.
 */
package com.miretec.demo.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 接口统一返回：code 为 0 表示成功，1 表示失败，msg 为说明
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result<T> {

    private int code;
    private String msg;
    private T data;

    /**
     * Success with null data, for calls that return nothing.
     */
    public static <T> Result<T> ok() {
        return ok(null);
    }

    public static <T> Result<T> ok(T data) {
        return new Result<>(0, "success", data);
    }

    public static <T> Result<T> error(String msg) {
        return new Result<>(1, msg, null);
    }
}
