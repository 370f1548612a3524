/*
 * Serves camera lists under /platforms. One endpoint stores a JSON array of cameras through
 * CameraPlatformConfig. A second pages that stored array in memory. A third asks the platform for
 * a page through config.request. Both list endpoints pass the selected camera objects and a
 * protocol (default rtmp) to StreamService.fetchStreams, then wrap the streams in a Page with the
 * overall total.
 */
package com.miretec.demo.endpoint;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.miretec.demo.config.CameraPlatformConfig;
import com.miretec.demo.config.CameraRegionApis;
import com.miretec.framework.annotation.Mapping;
import com.miretec.framework.annotation.WebEndpoint;
import com.miretec.framework.annotation.mapping.Get;
import com.miretec.framework.annotation.mapping.Post;
import com.miretec.framework.core.web.WebExchange;
import com.miretec.demo.model.CameraStream;
import com.miretec.demo.model.Page;
import com.miretec.demo.model.Result;
import com.miretec.demo.service.StreamService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *  负责平台的请求
 * </p>
 */
@WebEndpoint
@Mapping("/platforms")
public class PlatformEndpoint {

    @Resource private CameraPlatformConfig config;
    @Resource private StreamService streamService;

//<-POST
    /**
     * 更改有效名单
     */
    @Post("/cameras/valid")
    public Result<Void> changeValid(WebExchange exchange) {

        String body = exchange.getBody();

        // A blank or missing body is rejected with an error result, and the stored list is left
        // alone. Any non-blank text goes to the config as is, with no JSON check here.
        if (StringUtils.isNotBlank(body)) {
            config.setDefaultValid(body);
        } else return Result.error("参数不正确！");

        return Result.ok();
    }
//POST->

//<-GET
    /**
     * 获取监控列表
     */
    @Get("/cameras/valid")
    public Result<Page<CameraStream>> getValidList(WebExchange exchange) {

        String protocol = exchange.getParam("protocol", "rtmp");

        int page = exchange.getParam("page", 1);
        int size = exchange.getParam("size", 2);

        JSONArray array = JSONArray.parseArray(config.getDefaultValid());

        // 分页
        int start = (page - 1) * size;
        // Out-of-range pages return an empty list but still report the full count. With 3 stored
        // cameras and size 2, page 2 gives start 2 and end min(4, 3) = 3, so one camera; page 3
        // gives start 4, past index 2, so empty; page 0 gives start -2, also empty. An empty array
        // makes size()-1 equal -1, so every page is empty.
        if (start < 0 || start > array.size() - 1) return Result.ok(new Page<>(new ArrayList<>(), array.size()));
        int end = Math.min(start + size, array.size());

        // The stream is sequential, so the combiner is never called and each object is appended,
        // in index order, to the single identity array.
        JSONArray filtered = IntStream.range(start, end)
                .mapToObj(array::getJSONObject)
                .reduce(new JSONArray(), (result, item) -> {
                    result.add(item);
                    return result;
                }, (a, b) -> a);

        // 获取监控视频流
        List<CameraStream> streams = streamService.fetchStreams(filtered, protocol);

        return Result.ok(new Page<>(streams, array.size()));
    }

    /**
     * 获取全部监控集合
     * (仅从平台获得可用的监控列表)
     */
    @Get("/cameras")
    public Result<Page<CameraStream>> getAllList(WebExchange exchange){

        // 请求体
        JSONObject params = new JSONObject();
        params.put("pageNo", exchange.getParam("page", 1));
        params.put("pageSize", exchange.getParam("size", 2));

        try {

            // 请求监控
            JSONObject result = config.request(CameraRegionApis.CAMERAS, params);

            // 获得标准字段
            JSONArray list = result.getJSONArray("list");
            String protocol = exchange.getParam("protocol", "rtmp");

            // 获取监控视频流
            List<CameraStream> streams = streamService.fetchStreams(list, protocol);

            // The total comes from the platform's response, not from the length of the returned
            // list. Any RuntimeException from the request or the field reads becomes an error
            // result carrying its message.
            return Result.ok(new Page<>(streams, result.getLong("total")));
        } catch (RuntimeException e) {
            return Result.error(e.getMessage());
        }
    }
//GET->
}
