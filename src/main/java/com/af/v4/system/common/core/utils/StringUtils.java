package com.af.v4.system.common.core.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * 是否为空串（null或长度为0）
     *
     * @param str 字符串
     * @return 是否为空
     */
    public static boolean isEmpty(String str) {
        // Whitespace counts as content: " " is not empty.
        return str == null || str.isEmpty();
    }
}
