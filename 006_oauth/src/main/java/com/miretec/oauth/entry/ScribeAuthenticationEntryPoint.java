package com.miretec.oauth.entry;

import com.miretec.oauth.builder.OAuthStateBuilder;
import com.miretec.oauth.builder.RandomOAuthStateBuilder;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.entry.scribe.DynamicOAuth20Service;
import com.miretec.oauth.entry.scribe.SecurityServerApi;
import com.miretec.oauth.utils.OAuthRequestParser;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuth2AccessTokenErrorResponse;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the OAuth2 flows through a ScribeJava service built from the SSO properties. configure must
 * be called first, because every method except getProperties uses properties or oAuth20Service,
 * and those stay null until then. Each token response is copied into an OAuthSSOToken by
 * convertToken. Every I/O, interrupt or execution failure is logged and turned into null or false.
 * The two methods that take a code or refresh token also catch OAuth error responses, and each
 * handles them differently.
 */
public class ScribeAuthenticationEntryPoint extends AbstractAuthenticationEntryPoint {

    private static final Logger log = LoggerFactory.getLogger(ScribeAuthenticationEntryPoint.class);

    /**
     * Produces a new state value for each authorization URL built by redirectUrl.
     */
    private final OAuthStateBuilder stateBuilder = new RandomOAuthStateBuilder();

    private OAuth2SsoProperties properties;

    private DynamicOAuth20Service oAuth20Service;

    @Override
    public void configure(OAuth2SsoProperties properties) {
        this.properties = properties;
        // The cast works only if SecurityServerApi builds a DynamicOAuth20Service; otherwise a
        // ClassCastException is thrown here. Calling configure again replaces both the properties
        // and the service.
        oAuth20Service = (DynamicOAuth20Service) new ServiceBuilder(properties.getClientId()).apiSecret(properties.getClientSecret())
                .defaultScope(properties.getScope()).build(new SecurityServerApi(properties));
    }

    @Override
    public OAuth2SsoProperties getProperties() {
        return properties;
    }

    @Override
    public OAuthSSOToken getClientToken() {
        try {
            // Uses the client-credentials grant, so no user code is involved.
            return convertToken(this.oAuth20Service.getAccessTokenClientCredentialsGrant());
        } catch (IOException | InterruptedException | ExecutionException e) {
            log.error("【OAuth鉴权】获取clientToken失败，原因:" + e.getMessage(), e);
            return null;
        }
    }


    @Override
    public OAuthSSOToken getAccessToken(String code, String grantType) {
        try {
            // The grant type is ignored. Scribe always performs the authorization-code exchange,
            // using the callback currently held by the service.
            return convertToken(this.oAuth20Service.getAccessToken(code));
        } catch (IOException | InterruptedException | ExecutionException e) {
            log.error("【OAuth鉴权】获取accessToken失败，原因:" + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public boolean checkAccessToken(String accessToken) {
        try {
            // This overrides the REST check in the parent class and asks the Scribe service
            // whether the token is active.
            return this.oAuth20Service.checkAccessToken(accessToken).isActive();
        } catch (InterruptedException | ExecutionException | IOException e) {
            log.error("【OAuth鉴权】检查accessToken有效性失败，原因:" + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public OAuthSSOToken getAccessToken(String code, String grantType, String redirect) {
        try {
            return convertToken(this.oAuth20Service
                    .withCallback(redirect)
                    .getAccessToken(code));
        } catch (IOException | InterruptedException | ExecutionException e) {
            log.error("【OAuth鉴权】获取accessToken失败，原因:" + e.getMessage(), e);
            return null;
        } catch (OAuth2AccessTokenErrorResponse ex) {
            // When the server rejects the code, an empty token with all fields null is returned
            // instead of null. This lets callers tell a rejected code apart from a transport
            // failure.
            return new OAuthSSOToken();
        }
    }

    @Override
    public OAuthSSOToken refreshAccessToken(String refreshToken) {
        try {
            return convertToken(this.oAuth20Service.refreshAccessToken(refreshToken));
        } catch (IOException | InterruptedException | ExecutionException e) {
            log.error("【OAuth鉴权】刷新accessToken失败，原因:" + e.getMessage(), e);
            return null;
        } catch (OAuth2AccessTokenErrorResponse ex) {
            // Unlike the code exchange, a rejected refresh returns null, the same result as a
            // transport failure.
            return null;
        }
    }

    @Override
    public String redirectUrl(OAuthRequestParser context) {
        // The callback sent to the authorization server is the location the parser works out from
        // the local URL. The token exchange should later use the same value.
        String originRedirect = context.getLocation(properties.getLocalUrl());
        return this.oAuth20Service.withCallback(originRedirect)
                .getAuthorizationUrl(stateBuilder.build());
    }

    @Override
    public boolean logout(HttpServletRequest request) {
        OAuthRequestParser parsed = OAuthRequestParser.parse(request);
        try {
            String accessToken = parsed.getAccessToken();
            // A request without a token returns false without contacting the server.
            if (StringUtils.isBlank(accessToken)) {
                return false;
            }
            // Revocation returning normally counts as a successful logout.
            this.oAuth20Service.revokeToken(accessToken);
            return true;
        } catch (IOException | InterruptedException | ExecutionException e) {
            log.error("【OAuth鉴权】开放认证登出失败，原因:" + e.getMessage(), e);
            return false;
        }
    }

    private OAuthSSOToken convertToken(OAuth2AccessToken token) {
        OAuthSSOToken ssoToken = new OAuthSSOToken();
        ssoToken.setAccessToken(token.getAccessToken());
        ssoToken.setExpiresIn(token.getExpiresIn());
        ssoToken.setRefreshToken(token.getRefreshToken());
        ssoToken.setScope(token.getScope());
        // The user id is not a standard token field, so it is read from the extra parameters of
        // the token response.
        ssoToken.setUserId(token.getParameter("user_id"));
        return ssoToken;
    }
}
