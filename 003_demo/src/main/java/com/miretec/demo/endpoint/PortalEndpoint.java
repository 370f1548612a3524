/*
 * Bridges this server and the portal at portal.url. The /portal endpoint forwards GET and POST
 * calls through AuthenticateService. The /images endpoint streams a preview image from the portal.
 * The /oauth endpoint replays the caller's cookies against a portal address and copies the
 * resulting cookies back to the caller. For /oauth, execute performs the HTTP call, checkAvailable
 * decides whether the returned cookies are usable, and buildCookie turns each one into a servlet
 * cookie. Every method reads the same baseUrl to limit which addresses are accepted.
 */
package com.miretec.demo.endpoint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.miretec.demo.config.Settings;
import com.miretec.framework.annotation.WebEndpoint;
import com.miretec.framework.annotation.mapping.Get;
import com.miretec.framework.annotation.mapping.Post;
import com.miretec.framework.core.inject.processor.LifeCycleBean;
import com.miretec.framework.core.web.WebExchange;
import com.miretec.demo.model.Result;
import com.miretec.demo.service.AuthenticateService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;

/**
 * <p>
 *  负责第三方系统的参数获取
 * </p>
 */
@Slf4j
@WebEndpoint
public class PortalEndpoint implements LifeCycleBean {

    // 服务器地址
    private final String baseUrl = Settings.get("portal.url");

    // 预览地址
    private final String imgUrl = baseUrl + "bforestfire/v1/picture/preview?picUrl=";

    /**
     * The appended preview path has no leading slash, so imgUrl is only well formed when
     * portal.url ends with "/".
     */
    @Resource
    private AuthenticateService authenticateService;

    /**
     * 代理： 用以从一个标准的系统获取信息传给另一个需求公共信息的系统
     */
    @Post("/portal")
    @Get("/portal")
    public Map<String, Object> proxy(WebExchange exchange) throws IOException {

        // 请求对象
        HttpServletRequest request = exchange.getRequest();

        // 需要的url
        String url = exchange.getParam("url");

        // 无url则返回错误
        if (StringUtils.isBlank(url)) {
            // Errors are converted to JSON and back because this method returns a Map rather than
            // a Result.
            return JSON.parseObject(JSON.toJSONString(Result.error("错误！未传url！")));
        }

        // 只转发到门户：完整地址须以门户地址开头
        if (url.matches("(?i)^https?://.*") && !url.startsWith(baseUrl)) {
            // Only absolute http or https addresses (case-insensitive) are compared with baseUrl.
            // Any other string passes this check and goes to AuthenticateService unchanged.
            return JSON.parseObject(JSON.toJSONString(Result.error("错误！url不是门户的地址！")));
        }

        // 若为get请求
        if (request.getMethod().equalsIgnoreCase("get")) {

            return authenticateService.get(url);
        }

        // post请求
        else if (request.getMethod().equalsIgnoreCase("post")) {

            // The body and the caller's Content-Type are forwarded, so AuthenticateService can
            // send the payload in its original format.
            return authenticateService.post(url, exchange.getBody(), request.getHeader("Content-Type"));
        }

        return JSON.parseObject(JSON.toJSONString(Result.error("不支持的请求类型！")));
    }

    /**
     * 获取消防的图片流
     */
    @Get("/images")
    public Object readPic(WebExchange exchange) throws IOException {

        // 请求对象
        String imgCode = exchange.getParam("code");

        // Try-with-resources closes the response stream after writing. A missing code becomes an
        // empty string, which is URL-encoded in UTF-8 and appended to the preview address.
        try (OutputStream outputStream = exchange.getResponse().getOutputStream()) {
            // 获取bytes
            byte[] bytes = authenticateService.get(imgUrl + URLEncoder.encode(StringUtils.defaultString(imgCode), "UTF-8"), byte[].class);

            // 写出图像
            IOUtils.write(bytes, outputStream);
            outputStream.flush();
        }

        // Returning null tells the dispatcher to write nothing more, since the image bytes are
        // already on the stream.
        return null;
    }


    /**
     * 对指定系统进行认证
     */
    @Post("/oauth")
    public Result<Void> authenticate(WebExchange exchange) {

        String body = exchange.getBody();

        // A blank body is treated as an empty object, so url and domain are null.
        // StringUtils.startsWith then returns false for a null url, and the request is rejected.
        JSONObject params = JSON.parseObject(StringUtils.defaultIfBlank(body, "{}"));
        String url = params.getString("url");
        String domain = params.getString("domain");

        // 只向门户认证
        if (!StringUtils.startsWith(url, baseUrl)) {
            return Result.error("错误！url不是门户的地址！");
        }

        // 获取请求与响应对象
        HttpServletRequest request = exchange.getRequest();
        HttpServletResponse response = exchange.getResponse();

        // 判断有无domain，无则取请求的服务器名
        String cookieDomain = StringUtils.isBlank(domain) ? request.getServerName() : domain;

        try {

            // 映射合法cookies
            List<Cookie> clientCookies = Arrays.stream(ArrayUtils.isNotEmpty(request.getCookies()) ? request.getCookies() : new javax.servlet.http.Cookie[0])
                    .map(cookie -> {
                        BasicClientCookie clientCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
                        // Each incoming cookie is re-scoped to the portal.domain setting so the
                        // HTTP client will send it to the portal. Name, value and path are kept.
                        clientCookie.setDomain(Settings.get("portal.domain"));
                        clientCookie.setPath(cookie.getPath());
                        return clientCookie;
                    }).collect(Collectors.toList());

            // 通过url进行认证，获得cookies
            List<Cookie> cookies = execute(url, clientCookies);

            // 如果可用则复制cookies到响应体内
            if (cookies != null && checkAvailable(url, cookies)) {
                // Cookies are reissued for cookieDomain, which is the requested domain or, failing
                // that, this request's server name. This lets the caller's browser hold the portal
                // session.
                cookies.forEach(cookie -> response.addCookie(buildCookie(cookie.getName(), cookie.getValue(), cookie.getPath(), cookieDomain)));
                return Result.ok();
            }
            return Result.error("请求失败！未找到任何token！");
        } catch (IOException e) {
            // Only IOExceptions other than UnknownHostException reach here, since execute logs
            // that one and returns null.
            e.printStackTrace();
            return Result.error("请求失败！无法获取token！");
        }
    }

    /**
     * 根据url检查是否可用cookies
     */
    private boolean checkAvailable(String url, List<Cookie> cookies) {

        // Addresses containing "/bic" accept any non-empty cookie list. For other addresses, the
        // first path segment after baseUrl must appear in some cookie's path. For example, baseUrl
        // + "app/login" gives "app/login", then "app", which a cookie with path "/app" matches.
        if (CollectionUtils.isEmpty(cookies)) return false;
        else if (url.contains("/bic")) return true;

        url = url.replace(baseUrl, "");

        String uri = StringUtils.substringBefore(url, "/");

        return cookies.stream().map(Cookie::getPath).filter(Objects::nonNull).anyMatch(e -> e.contains(uri));
    }

    /**
     * 构建系统cookie
     */
    private javax.servlet.http.Cookie buildCookie(String name, String value, String path, String domain) {

        javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(name, value);
        cookie.setDomain(domain); // 服务器地址域

        // HttpOnly keeps the reissued session cookies out of reach of page scripts.
        cookie.setHttpOnly(true);
        cookie.setPath(path);

        return cookie;
    }

    /**
     * 进行认证，如果为200则返回cookies
     */
    private List<Cookie> execute(String url, List<Cookie> cookies) throws IOException {

        // A new client is built for each call, around a cookie store seeded with the caller's
        // cookies. Cookies set by the portal's response are added to the same store.
        HttpRequestBase request = new HttpGet(url);

        // 保留cookie到cookieStore
        CookieStore cookieStore = new BasicCookieStore();
        cookies.forEach(cookieStore::addCookie);
        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultCookieStore(cookieStore)
                .build()) {
            try (CloseableHttpResponse response = client.execute(request)) {
                StatusLine statusLine = response.getStatusLine();
                if (HttpStatus.SC_OK == statusLine.getStatusCode()) {
                    HttpEntity entity = response.getEntity();
                    log.info(EntityUtils.toString(entity));
                    // On 200, the body is only logged. The returned list holds every cookie in the
                    // store: the ones sent plus any the portal set.
                    return cookieStore.getCookies();
                } else {
                    // A non-200 status, like an unknown host, falls through to return null. Other
                    // IOExceptions propagate to authenticate.
                    int statusCode = statusLine.getStatusCode();
                    log.error(request.getURI() + "接口调用失败，code:" + statusCode);
                }
            }
        } catch (UnknownHostException e) {
            log.error("未知的请求地址！");
        } finally {
            // Runs even when the client call throws, so the request's connection is always
            // released.
            request.releaseConnection();
        }

        return null;
    }

    /**
     * Nothing is held between calls: each HTTP client is created and closed within execute.
     */
    @Override
    public void destroy() {

    }
}
