/*
 * Supplies the token check and user-info lookup that both entry points share. Both calls go to
 * endpoints read from the subclass's getProperties, so each subclass must return configured
 * properties before either call is made. The three-argument getAccessToken drops the redirect and
 * calls the subclass's two-argument form. Any failure becomes false or null instead of an
 * exception.
 */
package com.miretec.oauth.entry;

import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.domain.raw.SSOUserInfo;
import com.miretec.oauth.utils.JacksonUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private static final Logger logger = LoggerFactory.getLogger(AbstractAuthenticationEntryPoint.class);

    public static final String AUTH_HEADER = "Authorization";

    @Override
    public boolean checkAccessToken(String accessToken) {
        try {
            OAuth2SsoProperties properties = getProperties();
            // The client id and secret are joined with a colon and then Base64-encoded for HTTP
            // Basic authentication against the check endpoint.
            String clientCredentials = properties.getClientId() + ":" + properties.getClientSecret();
            String result = RestClient.create().url(properties.getCheckAccessTokenUri())
                    .addHeader(AUTH_HEADER, "Basic " + Base64.encodeBase64String(clientCredentials.getBytes()))
                    .addHeader("Cache-Control", "no-cache")
                    .addParam("token", accessToken)
                    .build().executeForString();
            // If the body does not parse to a map, the result is null and the token is treated as
            // inactive.
            Map<?, ?> body = JacksonUtil.fromJson(result, Map.class);
            if (body == null) {
                return false;
            }
            if (body.containsKey("active")) {
                // Only a literal true, or the string "true" in any case, counts as active. For
                // example, {"active":true} returns true, while {"active":"yes"} or {"active":null}
                // return false.
                return Boolean.parseBoolean(String.valueOf(body.get("active")));
            }
            return false;
        } catch (IOException | RestClient.RestClientException e) {
            logger.error(e.getMessage());
            return false;
        }
    }

    @Override
    public OAuthSSOToken getAccessToken(String code, String grantType, String redirect) {
        // The redirect is not used here. A subclass that needs it, as
        // ScribeAuthenticationEntryPoint does, overrides this method.
        return getAccessToken(code, grantType);
    }

    @Override
    public SSOUserInfo getUserInfo(String accessToken) {
        try {
            String result = RestClient.create().url(getProperties().getUserInfoUri())
                    .addHeader(AUTH_HEADER, "Bearer " + accessToken)
                    .build().executeForString();
            // Sends the token as a Bearer header and maps the JSON reply to SSOUserInfo. If an
            // IOException occurs, the method returns null.
            return JacksonUtil.fromJson(result ,SSOUserInfo.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
