/*
 * Matches SSO users to local users by phone number. getUser loads the stored User with a matching
 * phone, and exists checks whether any such user is stored. completeUser builds and saves a new
 * User from the SSO data. Department membership carries over by matching each SSO organization
 * name against a Depart name and keeping the IDs that resolve. Both services are injected into
 * fields through @Resource, so they are set only when the container creates the instance.
 */
package com.miretec.demo.oauth;

import com.miretec.demo.entity.Depart;
import com.miretec.demo.entity.User;
import com.miretec.demo.service.DepartService;
import com.miretec.demo.service.UserService;
import com.miretec.framework.core.dao.BaseEntity;
import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.domain.raw.Domain;
import com.miretec.oauth.domain.raw.SSOUserInfo;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.util.Assert;

/**
 * 描述 OAuth用户拓展接口（实现此接口类将Oauth认证信息融入到项目本地的用户体系中）
 **/
@Deprecated
public class OAuth2UserService implements OAuth2SsoUserService<User> {

    @Resource
    private UserService userService;

    @Resource
    private DepartService deptService;

    /**
     * 需求 获取本地用户对象
     *
     * @param userInfo OAuth2.0授权信息
     * @return 本地用户对象
     */
    @Override
    public User getUser(SSOUserInfo userInfo) {
        // The lookup uses the phone alone; the SSO name and username are not compared.
        return userService.getOne(User.create().setPhone(userInfo.getPhone()));
    }

    /**
     * 需求 完善用户信息
     *
     * @param userInfo OAuth2.0 认证信息
     * @return 本地用户对象
     */
    @Override
    public User completeUser(SSOUserInfo userInfo) {

        // getOrganizations() must be non-null here, and each organization contributes only its
        // name.
        List<String> deptNames = userInfo.getOrganizations().stream().map(Domain::getName).collect(Collectors.toList());

        // Organization names with no matching Depart are dropped rather than failing; for example,
        // names [Sales, Unknown] where only Sales exists yield one depart ID.
        User user = User.create()
                .setName(userInfo.getName())
                .setUsername(userInfo.getUsername())
                .setPassword(userInfo.getPassword())
                .setPhone(userInfo.getPhone())
                .setDepartIds(deptNames.stream()
                        .map(deptName -> deptService.getOne(new Depart().setName(deptName)))
                        .filter(Objects::nonNull)
                        .map(BaseEntity::getId)
                        .collect(Collectors.toList()));
        // Each call saves a new User, so exists or getUser should be consulted first to avoid
        // storing a second user with the same phone.
        userService.save(user);
        return user;
    }


    /**
     * 需求 确定本地是否已存在该手机号的用户
     *
     * @param userInfo OAuth2.0 提供的用户信息
     * @return true 代表本地已存在该用户
     */
    public boolean exists(SSOUserInfo userInfo) {
        // A null or blank phone fails fast with IllegalArgumentException before any query runs.
        Assert.hasText(userInfo.getPhone(), "用户信息不完整，手机号为空！");

        // One or more matches counts as existing.
        return userService.getByFilter(User.create().setPhone(userInfo.getPhone())).size() != 0;
    }
}
