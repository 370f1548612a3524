package com.miretec.oauth.entry;

import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.utils.JacksonUtil;
import com.miretec.oauth.utils.OAuthRequestParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs the authorization-code flow with plain REST calls, using properties taken from the client
 * when the object is built. The properties can be replaced later through configure. It does not
 * support client tokens, refresh or logout: those methods return null, null and false, so callers
 * must treat those results as "unsupported".
 */
public class CodeAuthenticationEntryPoint extends AbstractAuthenticationEntryPoint {

    private OAuth2SsoProperties properties;

    /**
     * The properties are read once here. Later changes to the client's properties are not seen
     * unless configure is called.
     */
    public CodeAuthenticationEntryPoint(OAuth2SsoClient client) {
        this.properties = client.getProperties();
    }

    @Override
    public void configure(OAuth2SsoProperties properties) {
        this.properties = properties;
    }

    @Override
    public OAuth2SsoProperties getProperties() {
        return properties;
    }

    @Override
    public OAuthSSOToken getClientToken() {
        return null;
    }


    @Override
    public OAuthSSOToken getAccessToken(String code, String grantType) {
        try {
            // Sends the client id, the secret, the code and the grant type as parameters to the
            // access-token URI. The JSON reply is parsed into an OAuthSSOToken, and an IOException
            // gives null.
            String result = RestClient.create().url(properties.getAccessTokenUri()).addParam("client_id", properties.getClientId())
                    .addParam("client_secret", properties.getClientSecret())
                    .addParam("code", code)
                    .addParam("grant_type", grantType)
                    .build().executeForString();
            return JacksonUtil.fromJson(result,OAuthSSOToken.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public OAuthSSOToken refreshAccessToken(String refreshToken) {
        return null;
    }

    @Override
    public String redirectUrl(OAuthRequestParser context) {
        try {
            // Builds the login URI from the location that the request parser works out from the
            // local URL.
            return properties.getLoginUri(context.getLocation(properties.getLocalUrl()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If encoding fails, the local URL itself is returned as the redirect target.
        return properties.getLocalUrl();
    }

    @Override
    public boolean logout(HttpServletRequest request) {
        return false;
    }
}
