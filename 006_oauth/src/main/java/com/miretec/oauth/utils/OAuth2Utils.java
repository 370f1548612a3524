package com.miretec.oauth.utils;

import java.util.Map;

/**
 * OAuth2工具
 */
public final class OAuth2Utils {

    private OAuth2Utils() {
    }

    /**
     * Joins the entries as given, without encoding, into a query string that starts with "?".
     */
    public static String mapToQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&").append(entry.getKey()).append("=").append(entry.getValue());
        }
        return query.toString();
    }
}
