/*
 * Service layer that mirrors DaoSupport one-to-one, mapping save to insert and get to select.
 * getDAO is the only method an implementation must supply.
 */
package com.miretec.framework.core.service;

import com.miretec.framework.core.dao.DaoSupport;
import com.miretec.framework.core.dao.BaseEntity;

import java.util.List;

public interface ServiceSupport<T extends BaseEntity> {

    /**
     * 保存记录
     */
    default T save(T record) {
        return getDAO().insert(record);
    }

    /**
     * 批量保存
     */
    default List<T> saveList(List<T> list) {
        return getDAO().insertList(list);
    }

    /**
     * 根据ID获取记录
     */
    default T getById(Long id) {
        return getDAO().selectById(id);
    }

    /**
     * 根据条件获取第一条记录
     */
    default T getOne(T filter) {
        // Takes the first element of getByFilter, or null when nothing matches. It goes through
        // getByFilter rather than the DAO's selectOne, so an override of getByFilter also changes
        // this result.
        return getByFilter(filter).stream().findFirst().orElse(null);
    }

    /**
     * 根据条件查询
     */
    default List<T> getByFilter(T filter) {
        return getDAO().selectByFilter(filter);
    }

    /**
     * 更新记录
     */
    default T update(T record) {
        return getDAO().update(record);
    }

    /**
     * 批量更新
     */
    default List<T> updateList(List<T> list) {
        return getDAO().updateList(list);
    }

    DaoSupport<T> getDAO();
}
