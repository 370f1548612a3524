/*
 * Converts server resources of one type into local records and names the domain service that
 * stores the results.
 */
package com.miretec.oauth.configuration.sync;

import com.miretec.oauth.domain.raw.Domain;

import java.util.Map;

/**
 * 同步资源转换器：将认证中心的资源转换为本地资源
 */
public interface SyncTransformer<T extends Domain, R> {

    /**
     * 请求体中资源的类型
     */
    Class<T> javaType();

    /**
     * @param domain    当前资源
     * @param domainMap 本次同步的全部资源，以ID为键
     */
    R transform(T domain, Map<String, T> domainMap);

    SyncDomainService<R> syncService();
}
