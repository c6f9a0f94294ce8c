package com.af.v4.system.common.jpa.dialect;

import org.hibernate.dialect.PostgreSQLDialect;

/**
 * openGauss方言：兼容PostgreSQL
 */
public class MyOpenGaussDialect extends PostgreSQLDialect {
}
