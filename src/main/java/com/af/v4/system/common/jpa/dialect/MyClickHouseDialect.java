/*
 * Hibernate dialect for ClickHouse that overrides only pagination, using the standard LIMIT/OFFSET
 * handler; everything else keeps the base Dialect defaults.
 */
package com.af.v4.system.common.jpa.dialect;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.LimitOffsetLimitHandler;

/**
 * ClickHouse方言：分页使用 LIMIT ... OFFSET ...
 */
public class MyClickHouseDialect extends Dialect {

    @Override
    public LimitHandler getLimitHandler() {
        return LimitOffsetLimitHandler.INSTANCE;
    }
}
