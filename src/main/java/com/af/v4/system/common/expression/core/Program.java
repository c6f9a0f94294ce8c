/*
 * Wraps a source string for SpEL parsing using one shared static parser; each parse() call parses
 * the source again and returns a new Delegate.
 */
package com.af.v4.system.common.expression.core;

import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * 表达式程序：解析源码得到可执行的代理
 */
public class Program {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    private final String source;

    public Program(String source) {
        this.source = source;
    }

    public Delegate parse() {
        return new Delegate(PARSER.parseExpression(source));
    }
}
