/*
 * Evaluates a parsed Spring Expression Language expression against a root object, usually a
 * JSONObject of variables. A custom property accessor lets SpEL read JSONObject keys as properties
 * but not write them. invoke then converts Map and List results to their org.json forms.
 */
package com.af.v4.system.common.expression.core;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.TypedValue;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * 已解析的表达式，以变量（JSONObject）为根对象求值
 */
public class Delegate {

    /**
     * Registered on each evaluation context, and it applies only when the target is a JSONObject.
     */
    private static final PropertyAccessor JSON_ACCESSOR = new PropertyAccessor() {
        @Override
        public Class<?>[] getSpecificTargetClasses() {
            return new Class<?>[]{JSONObject.class};
        }

        @Override
        public boolean canRead(EvaluationContext context, Object target, String name) {
            // Because every name is claimed, a missing key reads as null instead of raising a SpEL
            // error.
            return true;
        }

        @Override
        public TypedValue read(EvaluationContext context, Object target, String name) {
            Object value = ((JSONObject) target).opt(name);
            // JSONObject.NULL becomes Java null, so a key holding JSON null compares equal to null
            // inside expressions.
            return new TypedValue(value == JSONObject.NULL ? null : value);
        }

        @Override
        public boolean canWrite(EvaluationContext context, Object target, String name) {
            // Expressions cannot assign variables, because write throws AccessException.
            return false;
        }

        @Override
        public void write(EvaluationContext context, Object target, String name, Object newValue) throws AccessException {
            throw new AccessException("变量只读：" + name);
        }
    };

    private final Expression expression;

    Delegate(Expression expression) {
        this.expression = expression;
    }

    /**
     * 求值
     *
     * @param vars 变量
     * @return 结果，Map转为JSONObject，List转为JSONArray
     */
    public Object invoke(Object vars) {
        // For example, the expression a + 1 with vars {"a":2} reads a through the accessor and
        // returns 3.
        StandardEvaluationContext context = new StandardEvaluationContext(vars);
        context.addPropertyAccessor(JSON_ACCESSOR);
        Object result = expression.getValue(context);
        // Inline SpEL maps and lists come back to callers as JSONObject and JSONArray.
        if (result instanceof Map<?, ?> map) {
            return new JSONObject(map);
        }
        if (result instanceof List<?> list) {
            return new JSONArray(list);
        }
        return result;
    }
}
