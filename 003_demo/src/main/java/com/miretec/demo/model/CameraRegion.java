/*
 * Region as the platform returns it; RegionService.tree links regions through parentIndexCode and
 * children.
 */
package com.miretec.demo.model;

import java.util.List;

import lombok.Data;

/**
 * 平台区域；树形结构时 children 为下级区域
 */
@Data
public class CameraRegion {
    private String indexCode;
    private String name;
    private String parentIndexCode;
    private List<CameraRegion> children;
}
