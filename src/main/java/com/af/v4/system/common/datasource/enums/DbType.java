/*
 * Maps each supported database type to a jDialects dialect. DynamicDataSource picks a constant
 * with valueOf on the URL subprotocol, so the constant names must stay lowercase and exact.
 */
package com.af.v4.system.common.datasource.enums;

import com.github.drinkjava2.jdialects.Dialect;

/**
 * 数据库类型，名称与JDBC连接地址的子协议一致
 */
public enum DbType {
    postgresql(Dialect.PostgreSQLDialect),
    // jDialects只把名称以MySQL开头的方言算作MySQL系，两者的函数翻译相同
    mariadb(Dialect.MySQLDialect),
    mysql(Dialect.MySQLDialect),
    oracle(Dialect.OracleDialect),
    sqlserver(Dialect.SQLServerDialect),
    // jDialects没有ClickHouse方言，ClickHouse的函数名与MySQL一致
    clickhouse(Dialect.MySQLDialect);

    public final Dialect dialect;

    DbType(Dialect dialect) {
        this.dialect = dialect;
    }
}
