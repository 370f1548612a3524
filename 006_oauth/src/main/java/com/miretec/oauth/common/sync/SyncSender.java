/*
 * Pushes local users to the sync endpoint named in the OAuth properties with an authenticated PUT.
 * send converts a given list through the shared provider, but only when that provider is an
 * AbstractUserProvider; sendAll asks the shared provider for all of its users. Both end in
 * innerSend, which treats the call as successful only when the response map holds success equal to
 * true.
 */
package com.miretec.oauth.common.sync;

import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.common.OAuthContext;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.configuration.sync.user.AbstractUserProvider;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.filter.SyncUserFilter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地用户信息发送类
 */
public class SyncSender {

    private static final Logger log = LoggerFactory.getLogger(SyncSender.class);

    /**
     * A null or empty list, or a provider that is missing or of another type, returns false
     * without any request.
     */
    public static <T> boolean send(List<T> users) {

        if (CollectionUtils.isNotEmpty(users)) {
            SyncUserProvider<T> provider = SyncUserFilter.sharedProvider();
            if (provider instanceof AbstractUserProvider) {
                AbstractUserProvider<T> standardProvider = (AbstractUserProvider<T>) provider;
                List<LocalUser> localUsers = standardProvider.transform(users);
                return innerSend(localUsers);
            }
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public static <T> boolean sendAll() {
        SyncUserProvider<T> provider = SyncUserFilter.sharedProvider();

        if (null != provider) {
            return innerSend(provider.provide());
        }
        return false;
    }

    /**
     * No users or no properties means no request and false; an IOException is logged and yields
     * false, and a response lacking a true success entry also gives false.
     */
    @SuppressWarnings("unchecked")
    private static boolean innerSend(List<LocalUser> users) {
        OAuth2SsoProperties properties = OAuthContext.getProperties();
        if (!CollectionUtils.isEmpty(users) && null != properties) {
            RestClient client = RestClient.create();
            try {
                Map<String, Object> result = client
                        .method(RestClient.HttpMethod.PUT)
                        .url(properties.getSyncUri())
                        .withCredentials()
                        .body(users)
                        .build()
                        .executeForMap();

                return result != null && BooleanUtils.isTrue((Boolean) result.get("success"));
            } catch (IOException e) {
                log.error("【OAuth Rest】同步用户失败！", e);
                return false;
            }
        }
        return false;
    }
}
