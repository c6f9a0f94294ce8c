package com.af.v4.system.common.plugins.core;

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
            if (!result.isEmpty()) {
                result.append(",");
            }
            result.append("'").append(item).append("'");
        }
        return result.toString();
    }
}
