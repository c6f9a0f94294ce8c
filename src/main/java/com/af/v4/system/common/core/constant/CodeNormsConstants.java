/*
 * Holds message texts for coding-rule violations, and the private constructor blocks
 * instantiation.
 */
package com.af.v4.system.common.core.constant;

/**
 * 编码规范提示
 */
public class CodeNormsConstants {

    /**
     * 执行SQL必须指定名称
     */
    public static final String E_01 = "编码规范[E_01]：执行SQL时必须指定SQL名称";

    private CodeNormsConstants() {
    }
}
