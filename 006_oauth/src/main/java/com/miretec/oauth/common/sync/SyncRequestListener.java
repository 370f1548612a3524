/*
 * Receives the outcome of a sync; SyncFilter implements it to write the event as JSON with status
 * 200 or 400.
 */
package com.miretec.oauth.common.sync;

import com.miretec.oauth.common.sync.support.SyncRequestEvent;

import java.io.IOException;

/**
 * 同步结果监听器
 */
public interface SyncRequestListener {

    void onSuccess(SyncRequestEvent<?> event) throws IOException;

    void onFailed(SyncRequestEvent<?> event) throws IOException;
}
