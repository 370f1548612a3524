/*
 * Defines what an OAuth2 SSO entry point provides. It covers configuration, getting client and
 * user tokens, refreshing and checking them, looking up user info, building the login redirect URL
 * and logging out.
 */
package com.miretec.oauth.entry;

import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.domain.raw.SSOUserInfo;
import com.miretec.oauth.utils.OAuthRequestParser;

import javax.servlet.http.HttpServletRequest;

/**
 * @Description 认证点
 **/
public interface AuthenticationEntryPoint {

    /**
     * Sets the properties that the other operations read. The Scribe implementation also builds
     * its OAuth service here.
     */
    void configure(OAuth2SsoProperties properties);

    boolean checkAccessToken(String accessToken);

    OAuth2SsoProperties getProperties();

    OAuthSSOToken getClientToken();

    OAuthSSOToken getAccessToken(String code, String grantType);

    OAuthSSOToken getAccessToken(String code, String grantType, String redirect);

    OAuthSSOToken refreshAccessToken(String refreshToken);

    SSOUserInfo getUserInfo(String accessToken);

    String redirectUrl(OAuthRequestParser context);

    boolean logout(HttpServletRequest request);
}
