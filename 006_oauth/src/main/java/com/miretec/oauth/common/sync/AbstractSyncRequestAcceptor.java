/*
 * Handles an incoming sync request: it picks a transformer from the text after the last sync/ in
 * the URI, reads the JSON body into domain objects, transforms them, and hands the result to the
 * subclass compare step, which stores differences. Every outcome goes to the listener as a
 * SyncRequestEvent built up step by step, so setListener must be called before sync. Subclasses
 * implement compare and can key records with identifierFunction, which defers to the domain
 * service's identifier.
 */
package com.miretec.oauth.common.sync;

import com.miretec.oauth.client.OAuth2SsoClientInitializer;
import com.miretec.oauth.common.Function;
import com.miretec.oauth.common.sync.support.CollectionComparator;
import com.miretec.oauth.common.sync.support.SyncRequestEvent;
import com.miretec.oauth.configuration.sync.SyncDomainService;
import com.miretec.oauth.configuration.sync.SyncTransformer;
import com.miretec.oauth.domain.raw.Domain;
import com.miretec.oauth.utils.JacksonUtil;
import com.github.scribejava.core.utils.StreamUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 资源同步顶层抽象类
 */
public abstract class AbstractSyncRequestAcceptor implements SyncRequestAcceptor {

    /**
     * Receives every outcome of doSync; stays null until setListener is called.
     */
    private SyncRequestListener listener;

    /**
     * 比较两个集合是否存在差异，并进行相应处理
     *
     * @param incomingList  新的资源数据
     * @param domainService 领域服务
     * @param <T>           资源类型
     * @return 集合比较器
     */
    protected abstract <T> CollectionComparator<Object, T> compare(List<T> incomingList, SyncDomainService<T> domainService) throws Exception;


    @Override
    public void sync(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doSync(request, response);
    }

    protected <T> Function<T, Object> identifierFunction(final SyncDomainService<T> service) {
        return new Function<T, Object>() {
            @Override
            public Object apply(T data) {
                return service.identifier(data);
            }
        };
    }

    /**
     * Without a transformer a failure is reported; a blank body reports success with an empty list
     * and never reaches compare. Only compare sits inside the try, so only its exceptions become
     * onFailed events, which still carry the parsed results.
     */
    private <T extends Domain, R> void doSync(HttpServletRequest request, HttpServletResponse response) throws IOException {

        SyncRequestEvent.SyncRequestEventBuilder<R> builder = SyncRequestEvent.<R>builder()
                .acceptor(this)
                .request(request)
                .response(response);

        SyncTransformer<T, R> transformer = getTransformer(request);

        if (null == transformer) {
            listener.onFailed(builder.error(new IllegalArgumentException("解析规则不存在！")).build());
            return;
        }

        String body = StreamUtils.getStreamContents(request.getInputStream());
        if (StringUtils.isBlank(body)) {
            listener.onSuccess(builder.success(true).data(Collections.emptyList()).build());
            return;
        }

        List<T> data = JacksonUtil.json2List(body, transformer.javaType());

        List<R> parsedResults = transform(data, transformer);

        try {
            CollectionComparator<Object, R> result = compare(parsedResults, transformer.syncService());

            listener.onSuccess(builder.success(true).data(parsedResults).comparator(result).build());
        } catch (Exception e) {
            e.printStackTrace();

            listener.onFailed(builder.data(parsedResults).error(e).build());
        }
    }

    @Override
    public void setListener(SyncRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Builds an id-to-domain map first so each transform call can look up other records of the
     * same batch by id; with duplicate ids the later element wins in the map, yet every element is
     * still transformed once, in input order. Null or empty data gives an empty list.
     */
    private <T extends Domain, R> List<R> transform(List<T> data, SyncTransformer<T, R> transformer) {

        if (CollectionUtils.isNotEmpty(data)) {

            Map<String, T> domainMap = new HashMap<>();

            for (T domain : data) {
                domainMap.put(domain.getId(), domain);
            }

            List<R> parsedResults = new ArrayList<>();
            for (T domain : data) {
                parsedResults.add(transformer.transform(domain, domainMap));
            }
            return parsedResults;

        }

        return Collections.emptyList();
    }

    private <T extends Domain, R> SyncTransformer<T, R> getTransformer(HttpServletRequest request) {
        // For a URI such as /app/sync/user the lookup key is user.
        String uri = StringUtils.substringAfterLast(request.getRequestURI(), "sync/");
        return (SyncTransformer<T, R>) OAuth2SsoClientInitializer.acceptTransform(uri);
    }
}
