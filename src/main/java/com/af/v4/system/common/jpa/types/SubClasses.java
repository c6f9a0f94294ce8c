/*
 * Serializable record pairing a mapped column with its data type; toString prints "(col:type)" and
 * copy returns an equal new record.
 */
package com.af.v4.system.common.jpa.types;

import java.io.Serializable;

/**
 * 子类字典项
 *
 * @param col      映射列
 * @param type     数据类型
 */
public record SubClasses(String col, String type) implements Serializable {
    @Override
    public String toString() {
        return "(" + col + ":" + type + ")";
    }

    public SubClasses copy() {
        return new SubClasses(this.col, this.type);
    }

}
