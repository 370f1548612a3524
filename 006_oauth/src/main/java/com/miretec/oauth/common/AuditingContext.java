/*
 * Single shared holder of the auditing entry point and the strategy list it supplies. configure
 * swaps the entry point and clears the cached strategies, get loads them lazily through refresh,
 * and audit passes each request with the current entry point to one AuditingExecutor. refresh
 * never stores null: a missing entry point, a null answer or a RuntimeException each yield an
 * empty list.
 */
package com.miretec.oauth.common;

import com.miretec.oauth.domain.auditing.AuditingStrategy;
import com.miretec.oauth.entry.AuditingEntryPoint;
import com.miretec.oauth.entry.auditing.AuditingExecutor;
import com.miretec.oauth.entry.auditing.AuditingRequest;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 审计上下文：持有审计点与从认证中心加载的审计策略
 */
public final class AuditingContext {

    private static final Logger log = LoggerFactory.getLogger(AuditingContext.class);

    private static final AuditingContext context = new AuditingContext();

    private final AuditingExecutor executor = new AuditingExecutor();

    private AuditingEntryPoint entryPoint;

    /**
     * Volatile, so the unlocked null check in get sees a list written by refresh or the reset in
     * configure.
     */
    private volatile List<AuditingStrategy> strategies;

    public static AuditingContext sharedContext() {
        return context;
    }

    public synchronized void configure(AuditingEntryPoint entryPoint) {
        this.entryPoint = entryPoint;
        this.strategies = null;
    }

    /**
     * Strategies are loaded on first use; a failed load leaves none until the next refresh.
     */
    public List<AuditingStrategy> get() {
        // Two threads can both see null and both refresh; refresh is synchronized, so the loads
        // run one after the other.
        if (null == strategies) {
            refresh();
        }
        return strategies;
    }

    public synchronized List<AuditingStrategy> refresh() {
        List<AuditingStrategy> loaded = Collections.emptyList();
        try {
            if (null != entryPoint) {
                List<AuditingStrategy> fetched = entryPoint.getStrategies();
                loaded = null == fetched ? loaded : fetched;
            }
        } catch (RuntimeException e) {
            // Only the message is logged, without the stack trace.
            log.error("【OAuth审计】获取审计策略失败：" + e.getMessage());
        }
        strategies = loaded;
        return loaded;
    }

    public void audit(AuditingRequest request) {
        executor.audit(entryPoint, request);
    }
}
