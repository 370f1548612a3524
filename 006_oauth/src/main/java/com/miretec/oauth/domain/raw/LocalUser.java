/*
 * Describes a client-system user; SyncUserFilter serializes lists of them and SSOUserInfo carries
 * the one bound to a server user.
 */
package com.miretec.oauth.domain.raw;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * @Description 客户端系统的本地用户
 **/
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LocalUser {

    /** 本地系统中的用户ID */
    private String outerId;

    private String username;

    private String name;

    private String phone;

    private String comment;

    /** 所属组织名称 */
    private List<String> organization;
}
