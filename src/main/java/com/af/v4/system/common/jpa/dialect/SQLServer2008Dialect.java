/*
 * SQL Server dialect built with major version 10, which Hibernate uses to choose version-specific
 * SQL.
 */
package com.af.v4.system.common.jpa.dialect;

import org.hibernate.dialect.DatabaseVersion;
import org.hibernate.dialect.SQLServerDialect;

/**
 * SQL Server 2008 方言
 */
public class SQLServer2008Dialect extends SQLServerDialect {

    public SQLServer2008Dialect() {
        super(DatabaseVersion.make(10));
    }
}
