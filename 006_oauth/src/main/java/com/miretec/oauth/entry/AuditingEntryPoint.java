package com.miretec.oauth.entry;

import com.miretec.oauth.domain.auditing.AuditingRecord;
import com.miretec.oauth.domain.auditing.AuditingStrategy;

import java.io.IOException;
import java.util.List;

/**
 * @Description 审计点
 **/
public interface AuditingEntryPoint {

    /**
     * 获取当前客户端的审计策略
     */
    List<AuditingStrategy> getStrategies();

    /**
     * 提交审计记录
     */
    void apply(AuditingRecord record) throws IOException;
}
