/*
 * Template provider: provide loads the application's own users and maps each one to a LocalUser
 * through the subclass's transform.
 */
package com.miretec.oauth.configuration.sync.user;

import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.domain.raw.LocalUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户提供器基类：将本地用户转换为LocalUser
 */
public abstract class AbstractUserProvider<T> implements SyncUserProvider<T> {

    protected abstract LocalUser transform(T domain);

    protected abstract List<T> getLocalUsers();

    /**
     * Keeps input order and yields exactly one entry per user; a null returned by transform is
     * added as is.
     */
    public List<LocalUser> transform(List<T> users) {
        List<LocalUser> localUsers = new ArrayList<>();
        for (T user : users) {
            localUsers.add(transform(user));
        }
        return localUsers;
    }

    @Override
    public List<LocalUser> provide() {
        return transform(getLocalUsers());
    }
}
