/*
 * Extends scribejava's OAuth20Service with a per-thread callback URL and with token checks against
 * the security server. withCallback builds the callback from the configured redirect URI plus an
 * encoded redirect query and stores it in a ThreadLocal, which getCallback reads back on the same
 * thread. checkAccessToken sends a client-authenticated GET built by createCheckTokenRequest and
 * maps the JSON reply to CheckTokenResult.
 */
package com.miretec.oauth.entry.scribe;

import com.miretec.oauth.utils.JacksonUtil;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.httpclient.HttpClient;
import com.github.scribejava.core.httpclient.HttpClientConfig;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

public class DynamicOAuth20Service extends OAuth20Service {
    /**
     * The ThreadLocal keeps concurrent requests that share this service from seeing each other's
     * callback. A thread that never called withCallback gets null.
     */
    private ThreadLocal<String> callback = new ThreadLocal<>();
    private SecurityServerApi api;

    public DynamicOAuth20Service(DefaultApi20 api, String apiKey, String apiSecret, String callback,
                                 String defaultScope, String responseType, String userAgent,
                                 HttpClientConfig httpClientConfig, HttpClient httpClient) {
        super(api, apiKey, apiSecret, callback, defaultScope, responseType, userAgent, httpClientConfig, httpClient);
        // The api must be a SecurityServerApi, or this cast throws ClassCastException. It is kept
        // so the configured URIs and the client authentication can be reached.
        this.api = (SecurityServerApi) api;
    }

    public String getCallback() {
        return callback.get();
    }

    public CheckTokenResult checkAccessToken(String accessToken) throws InterruptedException, ExecutionException, IOException {
        OAuthRequest request = createCheckTokenRequest(accessToken);
        Response response = execute(request);
        // A blank body yields CheckTokenResult.empty() instead of an attempt to parse empty text.
        if (StringUtils.isNotBlank(response.getBody())) {
            return JacksonUtil.fromJson(response.getBody(), CheckTokenResult.class);
        } else {
            return CheckTokenResult.empty();
        }
    }

    /**
     * Returns this service so calls can be chained. The stored URL applies only to the calling
     * thread until it is set again.
     */
    public DynamicOAuth20Service withCallback(String redirect) {
        String redirectQuery = redirectQuery(redirect);
        // Example: redirect URI "/login" and redirect "/home?a=1" give
        // "/login?redirect=%2Fhome%3Fa%3D1". A blank redirect gives "/login" alone.
        String callbackUrl = api.getProperties().getRedirectUri() + redirectQuery;
        this.callback.set(callbackUrl);
        return this;
    }

    private String redirectQuery(String redirect) {
        String query;
        try {
            query = StringUtils.isBlank(redirect) ? "" : "?redirect=" + URLEncoder.encode(redirect, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            query = "";
        }
        return query;
    }

    protected OAuthRequest createCheckTokenRequest(String token) {
        OAuthRequest request = new OAuthRequest(Verb.GET, api.getProperties().getCheckAccessTokenUri());
        // The client id and secret are attached in the way the api's client authentication
        // defines, and the checked token is sent as the "token" parameter.
        api.getClientAuthentication().addClientAuthentication(request, getApiKey(), getApiSecret());
        request.addParameter("token", token);
        return request;
    }
}
