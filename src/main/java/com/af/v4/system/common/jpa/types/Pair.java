/*
 * Pairs a mapped column name with its column type; both fields are public and mutable, and the
 * class is Serializable.
 */
package com.af.v4.system.common.jpa.types;

import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;

import java.io.Serializable;

/**
 * 字典项：映射列与数据类型
 */
public class Pair implements Serializable {

    public String col;

    public ColumnTypeEnum type;

    public Pair(String col, ColumnTypeEnum type) {
        this.col = col;
        this.type = type;
    }
}
