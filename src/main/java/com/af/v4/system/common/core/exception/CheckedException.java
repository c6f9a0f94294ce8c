/*
 * Unchecked exception for coding-rule violations that carries only a message.
 */
package com.af.v4.system.common.core.exception;

/**
 * 检查异常：违反编码规范等
 */
public class CheckedException extends RuntimeException {

    public CheckedException(String message) {
        super(message);
    }
}
