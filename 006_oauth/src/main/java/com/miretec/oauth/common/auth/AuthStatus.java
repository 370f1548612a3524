/*
 * Outcomes of an authentication check, each fixing at construction whether the request may
 * proceed; only SUCCESS reports true.
 */
package com.miretec.oauth.common.auth;

/**
 * 授权状态枚举类
 */
public enum AuthStatus {
    /**
     * 成功
     */
    SUCCESS(true),
    /**
     * 失败
     */
    FAIL(false),
    /**
     * 跳转
     */
    REDIRECT(false),
    SKIP(false);

    AuthStatus(boolean success) {
        this.success = success;
    }

    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
