/*
 * Gives each stored entity a Long id. GenericDataStore.insert fills it in when it is null.
 */
package com.miretec.framework.core.dao;

import java.io.Serializable;

import lombok.Data;

/**
 * 实体基类，ID由数据仓库在保存时分配
 */
@Data
public class BaseEntity implements Serializable {

    private Long id;
}
