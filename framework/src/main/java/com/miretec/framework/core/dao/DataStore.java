/*
 * Storage contract that the DAOs forward to. getStore returns the instance from
 * GenericDataStore.store(), and selectById takes the entity class because an id alone does not
 * identify the type.
 */
package com.miretec.framework.core.dao;

import java.util.List;

/**
 * 存储仓库
 */
public interface DataStore<T> {

    /**
     * 获取通用数据仓库
     */
    static <T> DataStore<T> getStore() {
        return GenericDataStore.store();
    }

    /**
     * 保存记录
     */
    T insert(T record);

    /**
     * 批量保存
     */
    List<T> insertList(List<T> list);

    /**
     * 根据ID获取记录
     */
    T selectById(Class<T> type, Long id);

    /**
     * 根据条件查询
     */
    List<T> selectByFilter(T filter);

    /**
     * 更新记录
     */
    T update(T record);

    /**
     * 批量更新
     */
    List<T> updateList(List<T> list);
}
