/*
 * Base DAO that reads its entity class from the generic type argument of the concrete subclass,
 * using ArgumentTypeUtils, and returns it as javaType.
 */
package com.miretec.framework.core.dao;

import com.miretec.framework.utils.ArgumentTypeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class DaoSupportImpl<T extends BaseEntity> implements DaoSupport<T> {

    private static final Logger log = LoggerFactory.getLogger(DaoSupportImpl.class);

    private Class<T> javaType = ArgumentTypeUtils.getActualClass(getClass());

    public DaoSupportImpl() {
        // The field initializer runs before this constructor body; a null result fails
        // construction with IllegalArgumentException.
        Assert.notNull(javaType, "未找到对应的泛型，无法初始化数据仓库！");
        log.info("========parsed crud dao bean: {}============", getClass());
    }

    @Override
    public Class<T> javaType() {
        return this.javaType;
    }

}
