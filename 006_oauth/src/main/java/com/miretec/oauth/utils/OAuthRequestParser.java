/*
 * Wraps one servlet request and reads OAuth-related data from it: parameters, headers, access and
 * refresh tokens from cookies or the Authorization header, and a redirect location. The static
 * parse factory is the only way to build it, and every accessor reads the same request held in a
 * field. getLocation rebuilds the current path and query against a given base URL, with joinQuery
 * encoding the query and leaving out the "oauth" parameter. Only getStringParam and getHeader
 * check for a null request.
 */
package com.miretec.oauth.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class OAuthRequestParser {
    private HttpServletRequest request;

    private OAuthRequestParser(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Creates a parser over the given request; the request itself is kept, so later reads see its
     * current state.
     */
    public static OAuthRequestParser parse(HttpServletRequest request) {
        return new OAuthRequestParser(request);
    }

    public String getStringParam(String key) {
        if (this.request != null) {
            return this.request.getParameter(key);
        } else {
            return null;
        }
    }

    public String getHeader(String key) {
        if (this.request != null) {
            return this.request.getHeader(key);
        } else {
            return null;
        }
    }

    public String getAccessToken() {
        String value = this.getHeader("Authorization");
        // a token cookie takes precedence over the Authorization header
        if (this.request.getCookies() != null) {
            for (Cookie cookie : this.request.getCookies()) {
                if (cookie != null && cookie.getName().equals("access_token")) {
                    return cookie.getValue();
                }
            }
        }

        // A header "Bearer abc" yields "abc", a header without "Bearer" is returned unchanged, and
        // a blank or absent header gives null.
        if (StringUtils.isNotBlank(value)) {
            if (value.contains("Bearer")) {
                return value.substring("Bearer".length()).trim();
            }
            return value;
        }
        return null;
    }

    public boolean isAuthRequest() {

        // True when the request path contains "oauth" anywhere, for example "/api/oauth/token".
        return this.getURI().contains("oauth");
    }

    public boolean needRedirect() {
        // True when an "oauth" parameter is present with a non-blank value.
        return StringUtils.isNotBlank(this.getStringParam("oauth"));
    }

    public String getRefreshToken() {
        // Returns the value of the first cookie named "refresh_token", or null when there are no
        // cookies or none match.
        if (this.request.getCookies() != null) {
            for (Cookie cookie : this.request.getCookies()) {
                if (cookie != null && cookie.getName().equals("refresh_token")) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public String getLocation(String localUrl) {
        Map<String, String[]> query = this.request.getParameterMap();

        URI uri = URI.create(localUrl);
        // a path starting with "//" would resolve as another host: it stays a path on this site
        String url = uri.resolve(this.getURI().replaceFirst("^/+", "/")).toString();

        if (MapUtils.isNotEmpty(query)) {
            return url + "?" + joinQuery(query);
        }
        return url;
    }

    /**
     * UTF-8 is a standard charset, so the checked exception is rethrown unchecked instead of being
     * declared.
     */
    @SneakyThrows(UnsupportedEncodingException.class)
    private String joinQuery(Map<String, String[]> query) {

        List<String> encodedPairs = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : query.entrySet()) {
            // The "oauth" parameter, which needRedirect tests, is left out of the rebuilt query.
            if (!"oauth".equals(entry.getKey())) {
                // Repeated values are joined with commas, so a=1&a=2 becomes "a=1%2C2" (encoded like
                // every name and value), and entries whose joined value is blank are dropped.
                String value = StringUtils.join(entry.getValue(), ",");
                if (StringUtils.isNotBlank(value)) {
                    encodedPairs.add(URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
                }
            }
        }
        return StringUtils.join(encodedPairs, "&");
    }

    public String getURI() {
        // Path only, without the query string.
        return this.request.getRequestURI();
    }

}
