/*
 * Holds one user's name, login credentials, phone, signature and department ids. Lombok's chained
 * accessors make each setter return this, so create() can start a chain such as
 * User.create().setUsername("a").
 */
package com.miretec.demo.entity;

import com.miretec.framework.core.dao.BaseEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 用户，002、004、005共用
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Accessors(chain = true)
public class User extends BaseEntity {

    private String name;

    private String username;

    private String password;

    private String phone;

    /**
     * 个性签名
     */
    private String sign;

    /**
     * 所属部门ID
     */
    private List<Long> departIds;

    public static User create() {
        return new User();
    }
}
