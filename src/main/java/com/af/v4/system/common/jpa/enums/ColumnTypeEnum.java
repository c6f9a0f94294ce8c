/*
 * Fixed set of column data type tags, with no fields or behavior.
 */
package com.af.v4.system.common.jpa.enums;

/**
 * 列数据类型
 */
public enum ColumnTypeEnum {
    COL_STRING,
    COL_INTEGER,
    COL_DOUBLE,
    COL_LONG,
    COL_DECIMAL,
    COL_BOOLEAN,
    COL_DATE,
    COL_TIME,
    COL_CLOB
}
