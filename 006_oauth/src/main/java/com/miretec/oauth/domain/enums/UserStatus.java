package com.miretec.oauth.domain.enums;

/**
 * Lists the account states a user can be in, namely normal, locked, disabled or expired, each with
 * its Chinese label.
 */
public enum UserStatus {

    NORMAL("正常状态"),
    LOCKED("已锁定"),
    DISABLED("已禁用"),
    EXPIRED("已过期");

    public String getName() {
        return name;
    }

    private String name;

    UserStatus(String name) {
        this.name = name;
    }
}
