/*
 * Oracle dialect built with database version 11, which Hibernate uses to choose version-specific
 * SQL.
 */
package com.af.v4.system.common.jpa.dialect;

import org.hibernate.dialect.DatabaseVersion;
import org.hibernate.dialect.OracleDialect;

/**
 * Oracle 11g 方言
 */
public class Oracle11Dialect extends OracleDialect {

    public Oracle11Dialect() {
        super(DatabaseVersion.make(11));
    }
}
