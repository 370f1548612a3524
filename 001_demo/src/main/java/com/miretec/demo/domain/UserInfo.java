/*
 * Spring Security user that also carries an id, a name and a phone. The chained setters generated
 * for those three fields let cloneUser build a full copy in one expression.
 */
package com.miretec.demo.domain;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * <p>系统用户：Spring Security 用户加上编号、姓名与电话
 */
@Getter
@Setter
@Accessors(chain = true)
public class UserInfo extends User {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String phone;

    public UserInfo(String username, String password, Collection<? extends GrantedAuthority> authorities) {
        super(username, password, authorities);
    }

    /**
     * <p>复制当前用户；认证完成后 Spring Security 会擦除副本的密码，原用户保持不变
     */
    public UserInfo cloneUser() {
        // The copy is built from this user's current username, password and authorities, so
        // anything later done to the copy leaves this object as it was.
        return new UserInfo(getUsername(), getPassword(), getAuthorities()).setId(id).setName(name).setPhone(phone);
    }
}
