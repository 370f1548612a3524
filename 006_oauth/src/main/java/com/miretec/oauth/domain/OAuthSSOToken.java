package com.miretec.oauth.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;

/**
 * @Description 认证中心签发的令牌
 **/
@Data
public class OAuthSSOToken {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("refresh_token")
    private String refreshToken;

    @JsonProperty("expires_in")
    private Integer expiresIn;

    private String scope;

    @JsonProperty("user_id")
    private String userId;

    /**
     * The access token cookie lives as long as the token; the refresh token cookie, when there is
     * one, lasts for the browser session.
     */
    public List<Cookie> toCookies() {
        List<Cookie> cookies = new ArrayList<>();
        Cookie access = cookie("access_token", accessToken);
        if (null != expiresIn) {
            access.setMaxAge(expiresIn);
        }
        cookies.add(access);
        if (null != refreshToken) {
            cookies.add(cookie("refresh_token", refreshToken));
        }
        return cookies;
    }

    private static Cookie cookie(String name, String value) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        return cookie;
    }
}
