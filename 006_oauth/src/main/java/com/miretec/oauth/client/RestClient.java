/*
 * Chainable request builder: its setters record method, URL, query parameters, headers, a body and
 * whether to send the client's own token, and each execute call turns these into one Apache
 * HttpClient request. Parameters go into the URL's query whatever the method, and a body is
 * serialized to JSON. Every execute opens and closes its own default HttpClient, reads the whole
 * answer as UTF-8 text and throws RestClientException for any status outside 200–299. build() only
 * checks that a URL was set, and the execute methods do not call it.
 */
package com.miretec.oauth.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.entry.AuthenticationEntryPoint;
import com.miretec.oauth.utils.JacksonUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 访问认证中心的HTTP客户端。参数拼接在查询串中，请求体以JSON发送
 */
public class RestClient {

    public enum HttpMethod {
        GET, POST, PUT, PATCH, DELETE
    }

    /**
     * Thrown for an answer outside 2xx, or for an I/O failure where the caller takes no IOException.
     */
    public static class RestClientException extends RuntimeException {
        public RestClientException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * GET unless get(), post() or method() changes it.
     */
    private HttpMethod method = HttpMethod.GET;
    private String url;
    /**
     * Insertion order gives the order of the query parameters. A repeated name keeps its first
     * place and takes its last value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object body;
    /**
     * Set by withCredentials and read only when the request is built.
     */
    private boolean credentials;

    public static RestClient create() {
        return new RestClient();
    }

    public RestClient get() {
        return method(HttpMethod.GET);
    }

    public RestClient post() {
        return method(HttpMethod.POST);
    }

    public RestClient method(HttpMethod method) {
        this.method = method;
        return this;
    }

    public RestClient url(String url) {
        this.url = url;
        return this;
    }

    public RestClient addParam(String name, Object value) {
        // String.valueOf turns a null value into the text "null", which is then sent as is.
        params.put(name, String.valueOf(value));
        return this;
    }

    public RestClient addHeader(String name, String value) {
        // A repeated name replaces the earlier value, so each header name is sent once.
        headers.put(name, value);
        return this;
    }

    /**
     * Authenticates as the client itself, with a client-credentials token from the entry point.
     */
    public RestClient withCredentials() {
        this.credentials = true;
        return this;
    }

    public RestClient body(Object body) {
        this.body = body;
        return this;
    }

    public RestClient build() {
        if (null == url) {
            throw new IllegalStateException("请求地址不可为空！");
        }
        return this;
    }

    public String executeForString() throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(toRequest())) {
            // A response without an entity reads as an empty string, so a 204 answer returns "".
            String content = null == response.getEntity() ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            // A 302 or 404, for example, throws with the method, URL, status and body in the
            // message, and try-with-resources still closes the response and the client.
            if (status < 200 || status >= 300) {
                throw new RestClientException("【OAuth Rest】" + method + " " + url + " 返回 " + status + "：" + content, null);
            }
            return content;
        }
    }

    public Map<String, Object> executeForMap() throws IOException {
        // Parses the answer text into a map with JacksonUtil.
        return JacksonUtil.json2Map(executeForString());
    }

    public <T> T execute(TypeReference<T> type) {
        try {
            // A checked I/O failure is rethrown unchecked with its cause kept, so this variant
            // works where IOException is not declared.
            return JacksonUtil.fromJson(executeForString(), type);
        } catch (IOException e) {
            throw new RestClientException(e.getMessage(), e);
        }
    }

    public void execute() throws IOException {
        // The body is read and dropped; only the status check matters here.
        executeForString();
    }

    private HttpUriRequest toRequest() throws IOException {
        // The enum name is the HTTP verb, so PATCH becomes a PATCH request.
        RequestBuilder builder = RequestBuilder.create(method.name());
        try {
            URIBuilder uri = new URIBuilder(url);
            for (Map.Entry<String, String> param : params.entrySet()) {
                uri.addParameter(param.getKey(), param.getValue());
            }
            builder.setUri(uri.build());
        } catch (URISyntaxException e) {
            // A malformed URL comes out as an IOException, so callers handle it the same way as a
            // network failure.
            throw new IOException(e);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        if (credentials) {
            AuthenticationEntryPoint entryPoint = OAuth2SsoClientInitializer.entryPoint();
            // The token is taken at build time from the shared client's entry point. With no
            // initialized client, or no access token, the request goes out without Authorization
            // rather than failing.
            OAuthSSOToken token = null == entryPoint ? null : entryPoint.getClientToken();
            if (null != token && null != token.getAccessToken()) {
                builder.addHeader("Authorization", "Bearer " + token.getAccessToken());
            }
        }
        if (null != body) {
            // ContentType.APPLICATION_JSON labels the body as application/json with a UTF-8
            // charset.
            builder.setEntity(new StringEntity(JacksonUtil.toJson(body), ContentType.APPLICATION_JSON));
        }
        return builder.build();
    }
}
