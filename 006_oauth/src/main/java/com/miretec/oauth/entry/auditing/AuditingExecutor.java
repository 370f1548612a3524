/*
 * Turns a captured HTTP exchange into an audit record away from the request thread and hands that
 * record to an AuditingEntryPoint. audit queues an AuditingTask on a shared thread pool. The task
 * reads the response body as JSON, picks one field as the result text, and builds the record with
 * buildRecord from the request's address, status flag and token. A failure while parsing or
 * applying is reported as a second record marked unsuccessful.
 */
package com.miretec.oauth.entry.auditing;

import com.miretec.oauth.domain.auditing.AuditingRecord;
import com.miretec.oauth.domain.auditing.AuditingStrategy;
import com.miretec.oauth.entry.AuditingEntryPoint;
import com.miretec.oauth.utils.JacksonUtil;
import lombok.AllArgsConstructor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class AuditingExecutor {
    /**
     * With a core size of 1 and an unbounded queue, the pool never adds threads. Tasks therefore
     * run one at a time in submission order, and the queue can grow without limit.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(1, 1000, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    /**
     * These keys are tried in list order, and the first one present in the response map is used.
     */
    private static final List<String> DEFAULT_MESSAGE_IDS = Arrays.asList("msg", "message", "tip");

    public void audit(AuditingEntryPoint entryPoint, AuditingRequest request) {
        executorService.execute(new AuditingTask(entryPoint, request));
    }

    @AllArgsConstructor
    private static class AuditingTask implements Runnable {
        private final AuditingEntryPoint entryPoint;
        private final AuditingRequest request;

        @Override
        public void run() {
            // A null body produces no record at all, while an empty body is audited with the fixed
            // placeholder text.
            if (null != request.getContent()) {
                String response = new String(request.getContent(), StandardCharsets.UTF_8);
                try {
                    if (request.getContent().length == 0) {
                        entryPoint.apply(buildRecord("无响应数据", request.getStrategy()));
                        return;
                    }
                    // If this parse throws, control goes to the catch below, which audits the
                    // exception message as a failed operation.
                    Map<String, Object> resultMap = JacksonUtil.json2Map(response);
                    List<AuditingStrategy.InterfaceResult> results = request.getStrategy().getResults();

                    String identifier = null;
                    if (resultMap != null) {
                        if (CollectionUtils.isEmpty(results)) {
                            // no configured result field, fall back to common message keys
                            for (String id : DEFAULT_MESSAGE_IDS) {
                                if (resultMap.containsKey(id)) {
                                    identifier = id;
                                    break;
                                }
                            }
                        } else {
                            // Only the first configured result is used and later entries are
                            // ignored; for example, results "code" then "msg" read only "code".
                            identifier = results.get(0).getIdentifier();
                        }
                        // A null identifier here means that no default key was found; for example,
                        // a body {"data":1} with no configured results gives the placeholder text.
                        entryPoint.apply(buildRecord(identifier == null ? "无响应数据" :
                                MapUtils.getString(resultMap, identifier), request.getStrategy()));
                    } else {
                        entryPoint.apply(buildRecord("无响应数据", request.getStrategy()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // The record takes the exception text and is forced to unsuccessful even
                        // when the HTTP status was 2xx or 3xx. An IOException from this second
                        // apply is only printed, so that audit is lost.
                        AuditingRecord record = buildRecord(e.getMessage(), request.getStrategy());
                        record.setSuccess(false);
                        entryPoint.apply(record);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * Address, status flag and token always come from the task's request, so only the message
         * varies. The message fills the strategy name and the result text into a fixed template.
         */
        private AuditingRecord buildRecord(String message, AuditingStrategy strategy) {
            return AuditingRecord.builder()
                    .ip(request.getAddress())
                    .success(request.isSuccess())
                    .message(MessageFormat.format("操作：{0}，结果:{1}", strategy.getName(), message))
                    .accessToken(request.getAccessToken())
                    .build();
        }
    }
}
