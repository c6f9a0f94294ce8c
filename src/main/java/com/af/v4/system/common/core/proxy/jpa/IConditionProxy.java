/*
 * Defines a fluent SQL condition builder. Every predicate, connective and clause method returns an
 * IConditionProxy, so calls can be chained one after another. The result is read back as a string
 * through getValue, and a QueryParams.Builder is exposed through getQueryParamsBuilder.
 */
package com.af.v4.system.common.core.proxy.jpa;

import com.af.v4.system.common.jpa.utils.QueryParams;

import org.json.JSONArray;

/**
 * SQL条件构造器
 */
public interface IConditionProxy {

    /**
     * Each connective has a no-argument form and a form that takes another IConditionProxy.
     */
    IConditionProxy and();

    IConditionProxy and(IConditionProxy condition);

    IConditionProxy or();

    IConditionProxy or(IConditionProxy condition);

    IConditionProxy eq(String field, Object value);

    IConditionProxy neq(String field, Object value);

    IConditionProxy gt(String field, Object value);

    IConditionProxy gtEquals(String field, Object value);

    IConditionProxy lt(String field, Object value);

    IConditionProxy ltEquals(String field, Object value);

    /**
     * between accepts either two separate bounds or one JSONArray holding them.
     */
    IConditionProxy between(String field, Object beginTime, Object endTime);

    IConditionProxy between(String field, JSONArray times);

    IConditionProxy like(String field, Object value);

    IConditionProxy rightLike(String field, Object value);

    IConditionProxy leftLike(String field, Object value);

    /**
     * in and notIn take their values either as String varargs or as a JSONArray.
     */
    IConditionProxy notIn(String field, String... values);

    IConditionProxy notIn(String field, JSONArray values);

    IConditionProxy in(String field, String... values);

    IConditionProxy in(String field, JSONArray values);

    IConditionProxy orderBy(String field);

    IConditionProxy groupBy(String field);

    IConditionProxy groupBy(String... fields);

    IConditionProxy distinct();

    String getValue();

    QueryParams.Builder getQueryParamsBuilder();
}
