/*
 * Gives every DAO its CRUD methods as defaults that forward to the store returned by
 * DataStore.getStore(). An implementation only has to supply javaType, which selectById needs
 * because an id alone does not say which entity type to load.
 */
package com.miretec.framework.core.dao;

import java.util.List;

public interface DaoSupport<T extends BaseEntity> {

    /**
     * 保存记录
     */
    default T insert(T record) {
        return getStore().insert(record);
    }

    /**
     * 批量保存
     */
    default List<T> insertList(List<T> list) {
        return getStore().insertList(list);
    }

    /**
     * 根据ID获取记录
     */
    default T selectById(Long id) {
        return getStore().selectById(javaType(), id);
    }

    /**
     * 查询一条
     */
    default T selectOne(T filter) {
        // Returns the first element of the filter result, or null when the result is empty.
        return selectByFilter(filter).stream().findFirst().orElse(null);
    }

    /**
     * 根据条件查询
     */
    default List<T> selectByFilter(T filter) {
        return getStore().selectByFilter(filter);
    }

    /**
     * 更新记录
     */
    default T update(T record) {
        return getStore().update(record);
    }

    /**
     * 批量更新
     */
    default List<T> updateList(List<T> list) {
        return getStore().updateList(list);
    }

    /**
     * 实体的泛型类型
     */
    Class<T> javaType();

    default DataStore<T> getStore() {
        // A DAO can override this method to route its calls to a different store.
        return DataStore.getStore();
    }
}
