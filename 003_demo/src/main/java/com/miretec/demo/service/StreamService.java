/*
 * Asks the camera platform for stream addresses one camera at a time. A failure for one camera is
 * logged and leaves its url null, so the other cameras are unaffected.
 */
package com.miretec.demo.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.miretec.demo.config.CameraPlatformConfig;
import com.miretec.demo.config.CameraRegionApis;
import com.miretec.demo.model.CameraStream;
import com.miretec.framework.annotation.Bean;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * 向平台获取监控的视频流地址
 * </p>
 */
@Slf4j
@Bean
public class StreamService {

    @Resource
    private CameraPlatformConfig config;

    /**
     * 逐个获取监控（含 cameraIndexCode 与 cameraName）的视频流
     */
    public List<CameraStream> fetchStreams(JSONArray cameras, String protocol) {
        List<CameraStream> streams = new ArrayList<>();
        // A null array gives an empty list; otherwise one platform request is made per camera, in
        // order.
        if (cameras != null) {
            for (int i = 0; i < cameras.size(); i++) {
                streams.add(fetchStream(cameras.getJSONObject(i), protocol));
            }
        }
        return streams;
    }

    /**
     * 获取一个监控的视频流；平台拒绝时记录原因，url 留空，不影响其他监控
     */
    public CameraStream fetchStream(JSONObject camera, String protocol) {
        String code = camera.getString("cameraIndexCode");
        CameraStream stream = new CameraStream(code, camera.getString("cameraName"), protocol, null);
        try {
            stream.setUrl(config.request(CameraRegionApis.STREAM, CameraRegionApis.getStreamParams(code, protocol)).getString("url"));
        } catch (RuntimeException e) {
            log.warn("监控 {} 的视频流获取失败：{}", code, e.getMessage());
        }
        return stream;
    }
}
