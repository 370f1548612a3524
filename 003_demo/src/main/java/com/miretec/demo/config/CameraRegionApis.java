/*
 * Collects the platform's endpoint paths and builds their request bodies. Each builder uses an
 * ordered JSONObject, so fields are serialized in the order they are put.
 */
package com.miretec.demo.config;

import com.alibaba.fastjson.JSONObject;

/**
 * 摄像头平台的接口路径与请求参数
 */
public final class CameraRegionApis {

    public static final String CAMERAS = "/api/resource/v1/cameras";

    public static final String REGIONS = "/api/resource/v1/regions";

    public static final String REGION_CAMERAS = "/api/resource/v1/regions/regionIndexCode/cameras";

    public static final String STREAM = "/api/video/v1/streams";

    private CameraRegionApis() {
    }

    /**
     * 分页参数
     */
    public static JSONObject getPageParams(int page, int size) {
        // Example: (2, 10) gives {"pageNo":2,"pageSize":10}.
        JSONObject params = new JSONObject(true);
        params.put("pageNo", page);
        params.put("pageSize", size);
        return params;
    }

    /**
     * 区域下监控的分页参数
     */
    public static JSONObject getRegionCamerasParams(String regionCode, int page, int size) {
        // Builds on the page parameters. Example: ("r1", 1, 20) gives
        // {"pageNo":1,"pageSize":20,"regionIndexCode":"r1"}.
        JSONObject params = getPageParams(page, size);
        params.put("regionIndexCode", regionCode);
        return params;
    }

    /**
     * 监控视频流地址的参数
     */
    public static JSONObject getStreamParams(String cameraCode, String protocol) {
        JSONObject params = new JSONObject(true);
        params.put("cameraIndexCode", cameraCode);
        params.put("protocol", protocol);
        return params;
    }
}
