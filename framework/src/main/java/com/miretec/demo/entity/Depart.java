/*
 * Department entity with a short name and a full name; Lombok generates accessors, equals,
 * hashCode and toString that include BaseEntity's fields, and setters that return this for
 * chaining.
 */
package com.miretec.demo.entity;

import com.miretec.framework.core.dao.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 部门，002、004、005共用
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Accessors(chain = true)
public class Depart extends BaseEntity {

    private String name;

    /**
     * 部门全称，含上级部门，如“总部/研发部”
     */
    private String fullName;
}
