/*
 * The bound localUser decides whether DefaultUserService can find a system user for this server
 * user.
 */
package com.miretec.oauth.domain.raw;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * @Description 认证中心返回的用户信息
 **/
@Getter
@Setter
public class SSOUserInfo extends Domain {

    private String username;

    private String password;

    private String phone;

    private List<Organization> organizations;

    /** 认证中心中与当前用户绑定的本地用户 */
    private LocalUser localUser;
}
