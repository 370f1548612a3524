/*
 * Storage access for one synced resource type: identify records, load stored ones by identifier,
 * then insert or update batches.
 */
package com.miretec.oauth.configuration.sync;

import java.util.List;

/**
 * 同步资源的领域服务
 */
public interface SyncDomainService<T> {

    /**
     * 资源的唯一标识
     */
    Object identifier(T data);

    /**
     * 根据标识获取已存储的资源
     */
    List<T> getList(List<Object> identifiers);

    void saveAll(List<T> list);

    void updateAll(List<T> list);
}
