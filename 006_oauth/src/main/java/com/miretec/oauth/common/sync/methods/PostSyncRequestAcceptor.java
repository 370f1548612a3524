/*
 * Handles POST sync requests by saving only the comparator's added records; unlike the PATCH
 * acceptor it never calls updateAll, so stored records stay as they are. The comparator is still
 * returned so the success event can carry the full comparison.
 */
package com.miretec.oauth.common.sync.methods;

import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.common.Function;
import com.miretec.oauth.common.sync.AbstractSyncRequestAcceptor;
import com.miretec.oauth.common.sync.support.CollectionComparator;
import com.miretec.oauth.configuration.sync.SyncDomainService;
import com.miretec.oauth.utils.ContainUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * POST请求类型
 */
public class PostSyncRequestAcceptor extends AbstractSyncRequestAcceptor {

    @Override
    protected <T> CollectionComparator<Object, T> compare(List<T> incomingList, SyncDomainService<T> domainService) throws Exception {

        Function<T, Object> keyFunction = identifierFunction(domainService);

        List<Object> identifiers = ContainUtils.getIdentifiers(incomingList, keyFunction);

        List<T> saved = domainService.getList(identifiers);

        CollectionComparator<Object, T> comparator = CollectionComparator.newInstance(saved, incomingList, keyFunction);

        List<T> added = comparator.added();

        domainService.saveAll(added);

        return comparator;
    }

    @Override
    public boolean accept(HttpServletRequest request) {
        // Selected when the HTTP method equals POST, ignoring case.
        return request.getMethod().equalsIgnoreCase(RestClient.HttpMethod.POST.name());
    }
}
