/*
 * Each sharding strategy carries a date pattern for table-name suffixes, and NONE carries an empty
 * pattern.
 */
package com.af.v4.system.common.jpa.enums;

import java.util.stream.Stream;

/**
 * 分表策略：按日期格式生成表名后缀
 */
public enum TableShardingStrategyEnum {
    NONE(""),
    YEAR("yyyy"),
    MONTH("yyyyMM"),
    DAY("yyyyMMdd");

    private final String format;

    TableShardingStrategyEnum(String format) {
        this.format = format;
    }

    /**
     * 根据日期格式查找分表策略
     *
     * @param format 日期格式
     * @return 分表策略，未匹配时为NONE
     */
    public static TableShardingStrategyEnum fromFormat(String format) {
        // Matches exactly: "yyyyMM" gives MONTH, while null, "" or an unknown pattern gives NONE.
        return Stream.of(values()).filter(item -> item.format.equals(format)).findAny().orElse(NONE);
    }

    public String getFormat() {
        return format;
    }
}
