package com.miretec.demo.core.service;

import com.miretec.demo.core.dao.DaoSupport;
import com.miretec.demo.entity.BaseEntity;

import org.springframework.beans.factory.annotation.Autowired;

public class ServiceSupportImpl<T extends BaseEntity> implements ServiceSupport<T> {

    @Autowired
    private DaoSupport<T> daoSupport;

    @Override
    public DaoSupport<T> getDAO() {
        return this.daoSupport;
    }

}
