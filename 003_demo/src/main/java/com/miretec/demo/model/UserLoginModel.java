/*
 * Holds login form values, built with Lombok's builder or constructors, and toQueryString turns
 * them into a URL-encoded key=value query string.
 */
package com.miretec.demo.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserLoginModel {

    /**
     * Position i here names the value at position i of the list in toQueryString, so both orders
     * must stay aligned.
     */
    private static final List<String> keys = Arrays.asList("userName", "password", "serviceUrl", "imageCode", "codeId", "userType", "lang");

    private String userName;
    private String password;
    private String serviceUrl;
    private String imageCode;
    private String codeId;
    private String userType;
    private String lang;

    public String toQueryString() {
        // A blank lang becomes zh_CN, so lang is always emitted.
        List<String> values = Arrays.asList(userName, password, serviceUrl, imageCode, codeId, userType, StringUtils.isNotBlank(lang) ? lang : "zh_CN");
        // Blank values are skipped entirely: userName "a b", password "p" and everything else null
        // give "userName=a+b&password=p&lang=zh_CN".
        return IntStream.range(0, values.size()).filter(index -> StringUtils.isNotBlank(values.get(index))).mapToObj(index -> {
            try {
                return keys.get(index) + "=" + URLEncoder.encode(values.get(index), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // If encoding throws, the key is still emitted, with an empty value.
            return keys.get(index) + "=";
        }).collect(Collectors.joining("&"));
    }

}
