/*
 * SQL Server dialect built with major version 13, which Hibernate uses to choose version-specific
 * SQL.
 */
package com.af.v4.system.common.jpa.dialect;

import org.hibernate.dialect.DatabaseVersion;
import org.hibernate.dialect.SQLServerDialect;

/**
 * SQL Server 2016 方言
 */
public class SQLServer2016Dialect extends SQLServerDialect {

    public SQLServer2016Dialect() {
        super(DatabaseVersion.make(13));
    }
}
