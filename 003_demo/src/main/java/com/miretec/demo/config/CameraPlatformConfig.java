/*
 * Holds the camera platform's address, app key and secret, read from Settings when the bean is
 * constructed, so system properties that change them must be set before that. It also keeps the
 * list of valid cameras, which can only be replaced by a JSON array. request() POSTs a JSON body
 * with the key headers and unwraps the platform's envelope. RegionService and StreamService make
 * all their platform calls through request().
 */
package com.miretec.demo.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.miretec.framework.annotation.Bean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.Getter;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * <p>
 * 摄像头平台：地址与密钥（来自配置），默认有效监控名单，以及对平台的请求
 * </p>
 */
@Bean
public class CameraPlatformConfig {

    private final String host = Settings.get("camera.host");

    private final String appKey = Settings.get("camera.appKey");

    private final String appSecret = Settings.get("camera.appSecret");

    /**
     * 有效监控名单（JSON数组，元素含 cameraIndexCode 与 cameraName）
     */
    @Getter
    private String defaultValid = Settings.get("camera.valid");

    /**
     * 更改有效名单，不是JSON数组时抛出异常且名单不变
     */
    public void setDefaultValid(String defaultValid) {
        // A null result throws; a parse exception from non-JSON input also leaves the method
        // before the assignment, so in both cases the current list stays.
        if (JSONArray.parseArray(defaultValid) == null) {
            throw new IllegalArgumentException("有效名单须为JSON数组！");
        }
        this.defaultValid = defaultValid;
    }

    /**
     * 以JSON请求平台接口，返回应答的 data；平台报错或无法访问时抛出带有原因的 RuntimeException
     */
    public JSONObject request(String path, JSONObject params) {
        // The paths in CameraRegionApis begin with "/", so host is joined to them directly.
        HttpPost post = new HttpPost(host + path);
        post.setHeader("X-App-Key", appKey);
        post.setHeader("X-App-Secret", appSecret);
        post.setEntity(new StringEntity(params.toJSONString(), ContentType.APPLICATION_JSON));
        JSONObject answer;
        // A new client is opened for every call and closed together with its response.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            answer = JSON.parseObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new RuntimeException("摄像头平台请求失败：" + e.getMessage(), e);
        }
        // Code is compared as a string, so a numeric 0 and "0" both pass. Example:
        // {"code":"0","data":{"url":"u"}} returns {"url":"u"}, while {"code":"1","msg":"m"} throws
        // with message m.
        if (answer == null || !"0".equals(answer.getString("code"))) {
            throw new RuntimeException(answer == null ? "摄像头平台无应答！" : answer.getString("msg"));
        }
        // An envelope without data returns null.
        return answer.getJSONObject("data");
    }
}
