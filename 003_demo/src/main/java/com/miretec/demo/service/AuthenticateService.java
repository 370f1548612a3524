/*
 * Forwards requests to the portal over one HTTP client whose cookie store keeps the session of the
 * configured account. The first request logs in, and a 401 triggers one fresh login and one retry.
 * Login fetches the pre-login data first, then posts the form with the password hashed with the
 * salt when the portal asks for it. Relative URLs are resolved against portal.url. The untyped get
 * and post return parsed JSON; the typed get returns raw bytes, text or a mapped object, and null
 * when the status is not 200.
 */
package com.miretec.demo.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.miretec.demo.config.Settings;
import com.miretec.demo.model.UserLoginData;
import com.miretec.demo.model.UserLoginModel;
import com.miretec.framework.annotation.Bean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * <p>
 * 门户认证：以配置的账号登录门户，保留该会话的cookies，并通过此会话转发请求；
 * 会话失效（401）时重新登录一次
 * </p>
 */
@Slf4j
@Bean
public class AuthenticateService {

    private static final int UNAUTHORIZED = 401;

    // 门户地址，以 / 结尾
    private final String baseUrl = Settings.get("portal.url");

    /**
     * The cookie store holds the portal session, so every caller of this service shares the one
     * logged-in account.
     */
    private final CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore()).build();

    /**
     * Volatile so a login finished on one thread is seen by others. Because the check in send is
     * outside the lock, concurrent first calls may each log in in turn.
     */
    private volatile boolean loggedIn;

    /**
     * GET 门户的JSON接口（url 为完整地址或相对门户地址的路径），返回门户的应答
     */
    public Map<String, Object> get(String url) throws IOException {
        // The status is not checked here; whatever body comes back is parsed as UTF-8 JSON.
        return JSON.parseObject(new String(send(new HttpGet(resolve(url))).body, StandardCharsets.UTF_8));
    }

    /**
     * POST 请求体到门户的接口，返回门户的应答
     */
    public Map<String, Object> post(String url, String body, String contentType) throws IOException {
        HttpPost post = new HttpPost(resolve(url));
        // A blank content type falls back to JSON in UTF-8.
        post.setEntity(new StringEntity(body, ContentType.parse(StringUtils.defaultIfBlank(contentType, "application/json; charset=UTF-8"))));
        return JSON.parseObject(new String(send(post).body, StandardCharsets.UTF_8));
    }

    /**
     * GET 并转换为指定类型（byte[] 为原始内容）；门户未返回200时为null
     */
    public <T> T get(String url, Class<T> type) throws IOException {
        Answer answer = send(new HttpGet(resolve(url)));
        if (answer.status != HttpStatus.SC_OK) {
            log.warn("门户请求 {} 失败，code: {}", url, answer.status);
            return null;
        }
        // byte[] skips decoding, so binary content such as images comes back untouched.
        if (type == byte[].class) {
            return type.cast(answer.body);
        }
        String text = new String(answer.body, StandardCharsets.UTF_8);
        return type == String.class ? type.cast(text) : JSON.parseObject(text, type);
    }

    private String resolve(String url) {
        return url.matches("(?i)^https?://.*") ? url : baseUrl + StringUtils.removeStart(url, "/");
    }

    private Answer send(HttpRequestBase request) throws IOException {
        if (!loggedIn) {
            login();
        }
        Answer answer = execute(request);
        // Only one retry; a second 401 is returned to the caller as is.
        if (answer.status == UNAUTHORIZED) {
            login();
            answer = execute(request);
        }
        return answer;
    }

    /**
     * 先取登录前下发的数据（UserLoginData），再提交登录表单（UserLoginModel）
     */
    private synchronized void login() throws IOException {
        // Cleared first, so a login that throws leaves the service logged out and the next send
        // tries again.
        loggedIn = false;
        UserLoginData data = JSON.parseObject(execute(new HttpGet(baseUrl + "bic/login/data")).body, UserLoginData.class);
        String password = Settings.get("portal.password");
        UserLoginModel model = UserLoginModel.builder()
                .userName(Settings.get("portal.username"))
                .password("1".equals(data.getPwEncrypt()) ? DigestUtils.sha256Hex(data.getSalt() + password) : password)
                .serviceUrl(baseUrl + "bforestfire/index")
                .imageCode(data.getVCode())
                .codeId(data.getCodeId())
                .userType(data.getUserType())
                .build();
        HttpPost post = new HttpPost(baseUrl + "bic/login");
        post.setEntity(new StringEntity(model.toQueryString(), ContentType.APPLICATION_FORM_URLENCODED));
        JSONObject result = JSON.parseObject(new String(execute(post).body, StandardCharsets.UTF_8));
        // A missing answer or any code other than "0" throws, and loggedIn stays false.
        if (result == null || !"0".equals(result.getString("code"))) {
            throw new IOException("门户登录失败：" + (result == null ? "无应答" : result.getString("msg")));
        }
        log.info("已登录门户 {}", baseUrl);
        loggedIn = true;
    }

    private Answer execute(HttpRequestBase request) throws IOException {
        try (CloseableHttpResponse response = client.execute(request)) {
            // The body is read fully before the response is closed, so the Answer stays usable
            // afterwards; a response without an entity gives an empty array.
            return new Answer(response.getStatusLine().getStatusCode(),
                    response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity()));
        }
    }

    // 门户的应答：状态码与内容
    @AllArgsConstructor
    private static class Answer {
        private final int status;
        private final byte[] body;
    }
}
