/*
 * Serves GET endpoints under /platforms that read query parameters from the exchange, pass them to
 * the injected region and stream services or to the platform config's request call, and wrap the
 * outcome in Result.ok. The region tree, tower list and region page endpoints return service
 * results directly. The single-stream endpoint builds a camera object for the stream service. Only
 * the region-cameras endpoint catches RuntimeException and turns it into Result.error.
 */
package com.miretec.demo.endpoint;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.miretec.demo.config.CameraPlatformConfig;
import com.miretec.demo.config.CameraRegionApis;
import com.miretec.framework.annotation.Mapping;
import com.miretec.framework.annotation.WebEndpoint;
import com.miretec.framework.annotation.mapping.Get;
import com.miretec.framework.core.web.WebExchange;
import com.miretec.demo.model.CameraRegion;
import com.miretec.demo.model.CameraStream;
import com.miretec.demo.model.Page;
import com.miretec.demo.model.Result;
import com.miretec.demo.service.RegionService;
import com.miretec.demo.service.StreamService;

import java.util.List;

import javax.annotation.Resource;

@WebEndpoint
@Mapping("/platforms")
public class RegionEndpoint {

    @Resource
    private CameraPlatformConfig config;
    @Resource
    private RegionService regionService;
    @Resource
    private StreamService streamService;

    @Get("/regions/tree")
    public Result<CameraRegion> getRegionTree(WebExchange exchange) {
        // Only this one request, page 1 with size 500, feeds tree, so the tree is built from that
        // single page's list.
        Page<CameraRegion> page = regionService.getRegions(1, 500);
        List<CameraRegion> list = page.getList();
        return Result.ok(regionService.tree(list));
    }

    @Get("/regions/towers")
    public Result<JSONArray> getRegionTowers(WebExchange exchange) {
        return Result.ok(regionService.getRegionTowers());
    }

    @Get("/regions")
    public Result<Page<CameraRegion>> getRegionList(WebExchange exchange) {
        // Missing page and size fall back to 1 and 10.
        int page = exchange.getParam("page", 1);
        int size = exchange.getParam("size", 10);
        return Result.ok(regionService.getRegions(page, size));
    }

    @Get("/streams")
    public Result<CameraStream> fetchStream(WebExchange exchange) {
        JSONObject camera = new JSONObject();
        // The code and name parameters become a one-camera object whose keys cameraIndexCode and
        // cameraName match the entries the stream service is given; protocol defaults to hls.
        camera.put("cameraIndexCode", exchange.getParam("code"));
        camera.put("cameraName", exchange.getParam("name"));
        return Result.ok(streamService.fetchStream(camera, exchange.getParam("protocol", "hls")));
    }

    @Get("/regions/cameras")
    public Result<Page<CameraStream>> getCameras(WebExchange exchange) {
        // Defaults here are page 1 and size 2.
        JSONObject params = CameraRegionApis.getRegionCamerasParams(exchange.getParam("regionCode"),
                exchange.getParam("page", 1), exchange.getParam("size", 2));
        try {
            JSONObject result = config.request(CameraRegionApis.REGION_CAMERAS, params);
            JSONArray list = result.getJSONArray("list");
            // The default protocol is rtmp, unlike the hls default for a single stream.
            String protocol = exchange.getParam("protocol", "rtmp");
            List<CameraStream> streams = streamService.fetchStreams(list, protocol);
            // The total comes from the platform response, not from the size of streams.
            return Result.ok(new Page<>(streams, result.getLong("total")));
        } catch (RuntimeException e) {
            // A failure in the request or stream lookup is returned as an error result holding the
            // exception message instead of propagating.
            return Result.error(e.getMessage());
        }
    }

}
