/*
 * Supplies getDAO from an injected DaoSupport that Spring picks by its generic type T; startup
 * fails unless a single DaoSupport for T can be chosen.
 */
package com.miretec.framework.core.service;

import com.miretec.framework.core.dao.DaoSupport;
import com.miretec.framework.core.dao.BaseEntity;

import org.springframework.beans.factory.annotation.Autowired;

public class ServiceSupportImpl<T extends BaseEntity> implements ServiceSupport<T> {

    @Autowired
    private DaoSupport<T> daoSupport;

    @Override
    public DaoSupport<T> getDAO() {
        return this.daoSupport;
    }

}
