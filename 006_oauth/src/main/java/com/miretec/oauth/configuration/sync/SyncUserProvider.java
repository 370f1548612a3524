/*
 * Supplies the local users that SyncUserFilter returns as JSON.
 */
package com.miretec.oauth.configuration.sync;

import com.miretec.oauth.domain.raw.LocalUser;

import java.util.List;

/**
 * 本地用户提供器
 */
public interface SyncUserProvider<T> {

    List<LocalUser> provide();
}
