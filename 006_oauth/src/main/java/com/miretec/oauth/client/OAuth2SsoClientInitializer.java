/*
 * Process-wide holder of the most recently initialized SSO client, which also calls back each
 * registered OAuth2PostAware. Registration and initialization lock each other out, so a listener
 * sees the current client, if any, when it registers, and every client initialized after that.
 * When the client's properties turn auditing on, initialize also configures the shared
 * AuditingContext with a RestClientAuditingEntryPoint built from them. The static lookups return
 * null until a client has been initialized.
 */
package com.miretec.oauth.client;

import com.miretec.oauth.common.AuditingContext;
import com.miretec.oauth.common.OAuth2PostAware;
import com.miretec.oauth.configuration.sync.SyncTransformer;
import com.miretec.oauth.entry.AuthenticationEntryPoint;
import com.miretec.oauth.entry.auditing.RestClientAuditingEntryPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.BooleanUtils;

/**
 * 持有已初始化的客户端，并通知各个OAuth2PostAware
 */
public final class OAuth2SsoClientInitializer {

    /**
     * Volatile, so the unsynchronized lookups see a client set under the lock.
     */
    private static volatile OAuth2SsoClient client;

    private static final List<OAuth2PostAware> awares = new CopyOnWriteArrayList<>();

    private OAuth2SsoClientInitializer() {
    }

    static synchronized void initialize(OAuth2SsoClient initialized) {
        client = initialized;
        for (OAuth2PostAware aware : awares) {
            aware.postAware(initialized);
        }
        // isTrue treats a null auditing flag as off.
        if (BooleanUtils.isTrue(initialized.getProperties().getAuditing())) {
            AuditingContext.sharedContext().configure(new RestClientAuditingEntryPoint(initialized.getProperties()));
        }
    }

    public static synchronized void register(OAuth2PostAware aware) {
        awares.add(aware);
        if (null != client) {
            aware.postAware(client);
        }
    }

    public static OAuth2SsoClient client() {
        return client;
    }

    public static AuthenticationEntryPoint entryPoint() {
        return null == client ? null : client.getAuthenticationEntryPoint();
    }

    /**
     * 根据同步类型获取转换器
     */
    public static SyncTransformer<?, ?> acceptTransform(String type) {
        return null == client ? null : client.getTransformer(type);
    }
}
