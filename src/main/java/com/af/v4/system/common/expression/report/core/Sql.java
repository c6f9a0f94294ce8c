/*
 * Holds one report SQL entry as public mutable fields: the result variable name, the SQL text and
 * the parameter expression.
 */
package com.af.v4.system.common.expression.report.core;

/**
 * 报表中的一条SQL
 */
public class Sql {

    /**
     * 结果保存的变量名
     */
    public String name;

    /**
     * SQL内容
     */
    public String sql;

    /**
     * 参数表达式
     */
    public String param;

    public Sql(String name, String sql, String param) {
        this.name = name;
        this.sql = sql;
        this.param = param;
    }
}
