/*
 * One camera with its stream protocol and address; url stays null when fetching it failed.
 */
package com.miretec.demo.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 监控及其视频流地址（获取失败时 url 为空）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CameraStream {
    private String code;
    private String name;
    private String protocol;
    private String url;
}
