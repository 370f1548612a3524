/*
 * Handles one kind of sync request: accept decides whether it applies and sync processes it.
 * SyncFilter sets the listener at init, before any sync call.
 */
package com.miretec.oauth.common.sync;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 同步请求接收器
 */
public interface SyncRequestAcceptor {

    /**
     * 是否处理该请求
     */
    boolean accept(HttpServletRequest request);

    void sync(HttpServletRequest request, HttpServletResponse response) throws IOException;

    void setListener(SyncRequestListener listener);
}
