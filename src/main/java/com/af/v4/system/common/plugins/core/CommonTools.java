/*
 * Builds SQL string literals and comma-separated literal lists, escaping them for the dialect of
 * the current data source.
 */
package com.af.v4.system.common.plugins.core;

import com.af.v4.system.common.datasource.DynamicDataSource;

import org.json.JSONArray;

/**
 * 通用工具插件
 */
public class CommonTools {

    /**
     * 将集合拼接为SQL的IN列表
     *
     * @param array 值集合
     * @return 'a','b','c'
     */
    public static String union(JSONArray array) {
        StringBuilder result = new StringBuilder();
        for (Object item : array) {
            // A comma goes before every item except the first; an empty array yields an empty
            // string.
            if (!result.isEmpty()) {
                result.append(",");
            }
            result.append(quote(item));
        }
        return result.toString();
    }

    /**
     * 将值写为当前数据源的SQL字符串常量：单引号双写，MySQL系（含ClickHouse）的反斜杠也双写
     *
     * @param value 值
     * @return 'value'
     */
    public static String quote(Object value) {
        // null becomes the text null and is quoted; e.g. it's becomes 'it''s', and on MySQL-family
        // sources a\b becomes 'a\\b'.
        String text = String.valueOf(value).replace("'", "''");
        if (DynamicDataSource.getDbType().dialect.isMySqlFamily()) {
            text = text.replace("\\", "\\\\");
        }
        return "'" + text + "'";
    }
}
