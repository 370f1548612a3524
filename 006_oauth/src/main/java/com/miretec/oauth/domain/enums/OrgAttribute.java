/*
 * Lists the kinds of organization: a normal department, an independent department or an
 * independent unit, each with a Chinese label.
 */
package com.miretec.oauth.domain.enums;

/**
 * 组织机构属性
 */
public enum OrgAttribute {
    NORMAL_DEPARTMENT("普通部门"),

    INDIVIDUAL_DEPARTMENT("独立部门"),

    INDIVIDUAL_UNIT("独立单位");

    private String name;

    OrgAttribute(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
