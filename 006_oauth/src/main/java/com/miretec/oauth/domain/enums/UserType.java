package com.miretec.oauth.domain.enums;

/**
 * Lists the roles a user can have. Each role has a Chinese label and a flag saying whether it can
 * be picked in the role terminal.
 */
public enum UserType {

    /**
     * The two admin roles are created with selectable set to false. The four roles below are
     * created with it set to true.
     */
    SUPER_ADMIN(false, "超级管理员"),
    ADMIN(false, "管理员"),
    NORMAL(true, "用户"),
    DEPARTMENT(true, "部门"),
    UNDERTAKE(true, "承办单位"),
    INFORMATION(true, "信息员");

    UserType(boolean selectable, String name) {
        this.selectable = selectable;
        this.name = name;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public String getName() {
        return name;
    }

    /**
     * 是否在角色终端被选择
     */
    private boolean selectable;

    private String name;
}
