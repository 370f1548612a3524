/*
 * Reads regions and cameras from the camera platform through CameraPlatformConfig. It links a flat
 * region list into a tree by parent code, and it groups cameras under the regions that hold them
 * as towers.
 */
package com.miretec.demo.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.miretec.demo.config.CameraPlatformConfig;
import com.miretec.demo.config.CameraRegionApis;
import com.miretec.demo.model.CameraRegion;
import com.miretec.demo.model.Page;
import com.miretec.framework.annotation.Bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * <p>
 * 平台区域：分页、区域树与带监控的区域（塔）
 * </p>
 */
@Bean
public class RegionService {

    @Resource
    private CameraPlatformConfig config;

    /**
     * Returns one page of regions with the platform's total count.
     */
    public Page<CameraRegion> getRegions(int page, int size) {
        JSONObject data = config.request(CameraRegionApis.REGIONS, CameraRegionApis.getPageParams(page, size));
        return new Page<>(data.getJSONArray("list").toJavaList(CameraRegion.class), data.getLongValue("total"));
    }

    /**
     * 按 parentIndexCode 组成树；上级不在列表中的为根，多个根时挂在一个无编码的“全部区域”下
     */
    public CameraRegion tree(List<CameraRegion> regions) {
        Map<String, CameraRegion> byCode = new HashMap<>();
        // The index is filled before linking, so a child can appear before its parent in the list.
        regions.forEach(region -> byCode.put(region.getIndexCode(), region));
        List<CameraRegion> roots = new ArrayList<>();
        for (CameraRegion region : regions) {
            CameraRegion parent = byCode.get(region.getParentIndexCode());
            // A parent missing from the list, or a region naming itself as parent, makes that
            // region a root instead of a child.
            if (parent == null || parent == region) {
                roots.add(region);
            } else {
                if (parent.getChildren() == null) {
                    // Children are appended to the given objects, so passing the same objects in a
                    // second time adds each child twice.
                    parent.setChildren(new ArrayList<>());
                }
                parent.getChildren().add(region);
            }
        }
        // Example: A (no parent), B and C under A gives A with children [B, C]. X under absent P
        // and Y under absent Q give an unnamed-code node "全部区域" with children [X, Y]. An empty
        // list also gives that node, with no children.
        if (roots.size() == 1) {
            return roots.get(0);
        }
        CameraRegion all = new CameraRegion();
        all.setName("全部区域");
        all.setChildren(roots);
        return all;
    }

    /**
     * 有监控的区域（塔）及其监控：[{indexCode, name, cameras: [...]}]
     */
    public JSONArray getRegionTowers() {
        // Only the first 500 regions and the first 1000 cameras are fetched; anything beyond those
        // pages is not grouped.
        List<CameraRegion> regions = getRegions(1, 500).getList();
        JSONArray cameras = config.request(CameraRegionApis.CAMERAS, CameraRegionApis.getPageParams(1, 1000)).getJSONArray("list");
        JSONArray towers = new JSONArray();
        for (CameraRegion region : regions) {
            JSONArray own = new JSONArray();
            for (int i = 0; i < cameras.size(); i++) {
                if (region.getIndexCode().equals(cameras.getJSONObject(i).getString("regionIndexCode"))) {
                    own.add(cameras.getJSONObject(i));
                }
            }
            // Regions without cameras are left out; towers keep the order of the region list.
            if (!own.isEmpty()) {
                JSONObject tower = new JSONObject(true);
                tower.put("indexCode", region.getIndexCode());
                tower.put("name", region.getName());
                tower.put("cameras", own);
                towers.add(tower);
            }
        }
        return towers;
    }
}
