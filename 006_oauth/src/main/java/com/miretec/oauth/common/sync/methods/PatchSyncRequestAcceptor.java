/*
 * Handles PATCH sync requests by inserting records not yet stored and updating stored ones the
 * comparator marks as changed. It loads stored records for the incoming identifiers, lets
 * CollectionComparator split them against the incoming list by the same key, then saves the added
 * records before updating the changed ones. The comparator is returned so the base class can put
 * it in the success event.
 */
package com.miretec.oauth.common.sync.methods;

import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.common.Function;
import com.miretec.oauth.common.sync.AbstractSyncRequestAcceptor;
import com.miretec.oauth.common.sync.support.CollectionComparator;
import com.miretec.oauth.configuration.sync.SyncDomainService;
import com.miretec.oauth.utils.ContainUtils;
import com.miretec.oauth.utils.CopyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * PATCH请求类型
 */
public class PatchSyncRequestAcceptor extends AbstractSyncRequestAcceptor {

    @Override
    protected <T> CollectionComparator<Object, T> compare(List<T> incomingList, SyncDomainService<T> domainService) throws Exception {

        Function<T, Object> keyFunction = identifierFunction(domainService);

        List<Object> identifiers = ContainUtils.getIdentifiers(incomingList, keyFunction);

        List<T> saved = domainService.getList(identifiers);

        CollectionComparator<Object, T> comparator = CollectionComparator.newInstance(saved, incomingList, keyFunction);

        List<T> added = comparator.added();

        List<T> changed = changedRecords(comparator);

        domainService.saveAll(added);

        domainService.updateAll(changed);

        return comparator;
    }

    /**
     * For each changed key, passes the incoming and stored record to CopyUtils.copyProps and
     * collects its result; a key missing from either map is skipped.
     */
    private <T> List<T> changedRecords(CollectionComparator<Object, T> comparator) {
        Map<Object, T> originMap = comparator.changedOriginMap();

        Map<Object, T> currentMap = comparator.changedNewMap();

        List<T> changed = new ArrayList<>();
        for (Object changedKey : comparator.changedKeys()) {
            T origin = originMap.get(changedKey);
            T current = currentMap.get(changedKey);

            if (origin != null && current != null) {
                changed.add(CopyUtils.copyProps(current, origin));
            }
        }

        return changed;
    }

    @Override
    public boolean accept(HttpServletRequest request) {
        // Selected when the HTTP method equals PATCH, ignoring case.
        return request.getMethod().equalsIgnoreCase(RestClient.HttpMethod.PATCH.name());
    }
}
