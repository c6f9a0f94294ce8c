/*
 * Builds a SQL condition fragment as text, together with a matching set of named parameters. Each
 * comparison method appends "field op :name" to conditionValue and stores the value in
 * queryParamsBuilder under a name from nextParamName, which adds _1, _2 suffixes when a name
 * repeats. Nothing is put between two comparisons automatically, so callers add and() or or()
 * themselves. The overloads that take a sub-condition wrap it in parentheses after merging its
 * parameters. getValue and getQueryParamsBuilder together supply the text and parameters to
 * execute, and clone copies both.
 */
package com.af.v4.system.common.jpa.utils;

import cn.hutool.core.util.StrUtil;

import com.af.v4.system.common.core.proxy.jpa.IConditionProxy;
import com.af.v4.system.common.core.proxy.jpa.IQueryParamsProxy;


import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQL条件构造器<br/>
 * e.g.<br/>
 * <pre>
 *     // example: 1
 *     Condition.build()
 *              .eq("code", "test1")
 *              .or(Condition.build().eq("code", "test2"))
 *              .ltEquals("age", 12)
 *              .between("DATE_FORMAT(createTime, '%Y')", 2015, 2022)
 *              .in("id", "1", "2", "3", "4")
 *              .notIn("orgId", "5", "6", "7", "8")
 *              .orderBy("age DESC")
 * </pre>
 */
public class Condition implements IConditionProxy, Cloneable {

    /**
     * Text is added in call order, with no separator between conditions unless a connector method
     * adds one.
     */
    private StringBuilder conditionValue = new StringBuilder();
    /**
     * Every :name placeholder in conditionValue must have an entry here under the same name;
     * nextParamName reads this to avoid collisions.
     */
    private QueryParams.Builder queryParamsBuilder = new QueryParams.Builder();

    private Condition() {
    }

    /**
     * 构造一个新的Condition对象
     *
     * @return Condition
     */
    public static Condition build() {
        return new Condition();
    }

    /**
     * 逻辑符
     *
     * @return Condition
     */
    @Override
    public Condition and() {
        this.conditionValue.append(" AND ");
        return this;
    }

    @Override
    public Condition and(IConditionProxy condition) {
        // merge adds the sub-condition's parameters to this builder and returns its text with any
        // renamed placeholders rewritten, so the parenthesised text and the parameters stay in
        // sync.
        this.conditionValue.append(" AND (").append(merge(condition)).append(")");
        return this;
    }

    @Override
    public Condition or() {
        this.conditionValue.append(" OR ");
        return this;
    }

    @Override
    public Condition or(IConditionProxy condition) {
        this.conditionValue.append(" OR (").append(merge(condition)).append(")");
        return this;
    }

    /**
     * 并入子条件的参数，与已有参数重名的改名，返回改名后的子条件值
     */
    private String merge(IConditionProxy condition) {
        // Example: when this condition already has code and the sub-condition also binds code, the
        // sub value is stored as code_1 and ":code" in its text becomes ":code_1". Placeholders
        // with no entry in names are left as they were.
        JSONObject params = condition.getQueryParamsBuilder().build().getParameterList();
        Map<String, String> names = new HashMap<>();
        for (String name : params.keySet()) {
            String paramName = nextParamName(name);
            queryParamsBuilder.addParameter(paramName, params.get(name));
            names.put(name, paramName);
        }
        return Pattern.compile(":(\\w+)").matcher(condition.getValue())
                .replaceAll(m -> ":" + names.getOrDefault(m.group(1), m.group(1)));
    }

    /**
     * 创建条件
     *
     * @param queryType 条件类型，枚举：Condition.QueryType
     * @param field     字段
     * @param value     值
     * @return Condition
     */
    private Condition appendCondition(QueryType queryType, String field, Object value) {
        // IS NULL and IS NOT NULL bind no parameter, so the value is ignored for them.
        if (queryType != QueryType.IS_NULL && queryType != QueryType.IS_NOT_NULL) {
            String paramName = nextParamName(field);
            queryParamsBuilder.addParameter(paramName, value);
            conditionValue.append(field).append(" ").append(queryType.getValue()).append(" :").append(paramName);
        } else {
            conditionValue.append(field).append(" ").append(queryType.getValue());
        }
        return this;
    }

    /**
     * 等于
     *
     * @param field 字段
     * @param value 值
     * @return Condition
     */
    @Override
    public Condition eq(String field, Object value) {
        QueryType queryType;
        // A null value, or a value whose text is "null" in any letter case, becomes IS NULL. For
        // example, eq("name", "Null") yields "name IS NULL" with nothing bound.
        if (StrUtil.equalsIgnoreCase(value == null ? "NULL" : value.toString(), "NULL")) {
            queryType = QueryType.IS_NULL;
        } else {
            queryType = QueryType.EQUALS;
        }
        return this.appendCondition(queryType, field, value);
    }

    /**
     * 不等于
     *
     * @param field 字段
     * @param value 值
     * @return Condition
     */
    @Override
    public Condition neq(String field, Object value) {
        QueryType queryType;
        // Same rule as eq, but the result is IS NOT NULL.
        if (StrUtil.equalsIgnoreCase(value == null ? "NULL" : value.toString(), "NULL")) {
            queryType = QueryType.IS_NOT_NULL;
        } else {
            queryType = QueryType.NOT_EQUALS;
        }
        return this.appendCondition(queryType, field, value);
    }

    /**
     * 大于
     *
     * @param field 字段
     * @param value 值
     * @return Condition
     */
    @Override
    public Condition gt(String field, Object value) {
        return this.appendCondition(QueryType.GREATER_THEN, field, value);
    }

    /**
     * 大于等于
     *
     * @param field 字段
     * @param value 值
     * @return Condition
     */
    @Override
    public Condition gtEquals(String field, Object value) {
        return this.appendCondition(QueryType.GREATER_EQUALS_THEN, field, value);
    }

    /**
     * 小于
     *
     * @param field 字段
     * @param value 值
     * @return Condition
     */
    @Override
    public Condition lt(String field, Object value) {
        return this.appendCondition(QueryType.LESS_THEN, field, value);
    }

    /**
     * 小于等于
     *
     * @param field 字段
     * @param value 值
     * @return Condition
     */
    @Override
    public Condition ltEquals(String field, Object value) {
        return this.appendCondition(QueryType.LESS_EQUALS_THEN, field, value);
    }

    /**
     * BETWEEN ... AND ...
     *
     * @param field     字段
     * @param beginTime 起始值
     * @param endTime   结束值
     * @return Condition
     */
    @Override
    public Condition between(String field, Object beginTime, Object endTime) {
        // Names are derived from field plus Begin or End: between("age", 1, 5) yields "age BETWEEN
        // :ageBegin AND :ageEnd".
        String betweenBeginKey = nextParamName(field + "Begin");
        String betweenEndKey = nextParamName(field + "End");
        queryParamsBuilder.addParameter(betweenBeginKey, beginTime);
        queryParamsBuilder.addParameter(betweenEndKey, endTime);
        conditionValue.append(field).append(" BETWEEN :").append(betweenBeginKey).append(" AND :").append(betweenEndKey);
        return this;
    }

    @Override
    public Condition between(String field, JSONArray times) {
        // Only the first two elements are used; org.json throws a JSONException when the array has
        // fewer than two, and any further elements are ignored.
        return this.between(field, times.get(0), times.get(1));
    }

    /**
     * 模糊查询
     *
     * @param field 字段
     * @param value 值
     * @return Condition
     */
    @Override
    public Condition like(String field, Object value) {
        String paramName = nextParamName(field);
        // The wildcards go into the bound value, not the SQL text: like("name", "ab") binds
        // "%ab%".
        queryParamsBuilder.addParameter(paramName, "%" + value + "%");
        conditionValue.append(field).append(" LIKE :").append(paramName);
        return this;
    }

    /**
     * 右模糊查询
     *
     * @param field 字段
     * @param value 值
     * @return Condition
     */
    @Override
    public Condition rightLike(String field, Object value) {
        String paramName = nextParamName(field);
        queryParamsBuilder.addParameter(paramName, value + "%");
        conditionValue.append(field).append(" LIKE :").append(paramName);
        return this;
    }

    /**
     * 左模糊查询
     *
     * @param field 字段
     * @param value 值
     * @return Condition
     */
    @Override
    public Condition leftLike(String field, Object value) {
        String paramName = nextParamName(field);
        queryParamsBuilder.addParameter(paramName, "%" + value);
        conditionValue.append(field).append(" LIKE :").append(paramName);
        return this;
    }

    /**
     * NOT IN
     *
     * @param field  字段
     * @param values 值
     * @return Condition
     */
    @Override
    public Condition notIn(String field, String... values) {
        // Varargs are wrapped in a JSONArray and bound as one parameter.
        return notIn(field, new JSONArray(values));
    }

    @Override
    public Condition notIn(String field, JSONArray values) {
        String paramName = nextParamName(field);
        // The whole array is stored as one parameter; SqlAction's InnerSQLCall turns it into a
        // List when binding.
        queryParamsBuilder.addParameter(paramName, values);
        conditionValue.append(field).append(" NOT IN (:").append(paramName).append(")");
        return this;
    }

    /**
     * IN
     *
     * @param field  字段
     * @param values 值
     * @return Condition
     */
    @Override
    public Condition in(String field, String... values) {
        return in(field, new JSONArray(values));
    }

    @Override
    public Condition in(String field, JSONArray values) {
        String paramName = nextParamName(field);
        queryParamsBuilder.addParameter(paramName, values);
        conditionValue.append(field).append(" IN (:").append(paramName).append(")");
        return this;
    }

    /**
     * The bare field name is tried first, then suffixes in order: if code and code_1 are taken,
     * code_2 is returned.
     */
    private String nextParamName(String field) {
        String paramName = field;
        int index = 1;
        while (queryParamsBuilder.hasParameter(paramName)) {
            paramName = field + "_" + index;
            index++;
        }
        return paramName;
    }

    /**
     * ORDER BY
     *
     * @param field 字段
     * @return Condition
     */
    @Override
    public Condition orderBy(String field) {
        // Appended as raw text with no parameter, so any conditions added later land after the
        // ORDER BY clause.
        this.conditionValue.append(" ORDER BY ").append(field);
        return this;
    }

    /**
     * GROUP BY
     *
     * @param field 字段
     * @return Condition
     */
    @Override
    public Condition groupBy(String field) {
        this.conditionValue.append(" GROUP BY ").append(field);
        return this;
    }

    /**
     * 多字段GROUP BY
     *
     * @param fields 字段
     * @return Condition
     */
    @Override
    public Condition groupBy(String... fields) {
        // groupBy("a", "b") appends " GROUP BY a, b"; with no fields only " GROUP BY " is
        // appended.
        this.conditionValue.append(" GROUP BY ");
        for (int i = 0; i < fields.length; i++) {
            this.conditionValue.append(fields[i]);
            if (i < fields.length - 1) {
                this.conditionValue.append(", ");
            }
        }
        return this;
    }

    /**
     * 去重查询，会在conditionValue开头添加 DISTINCT 字符串
     *
     * @return Condition
     */
    @Override
    public Condition distinct() {
        // When the text starts with "SELECT" (case-sensitive), " DISTINCT" is inserted after those
        // six characters to give "SELECT DISTINCT ..."; otherwise "DISTINCT " is put in front.
        if (conditionValue.indexOf("SELECT") == 0) {
            this.conditionValue.insert(6, " DISTINCT");
        } else {
            this.conditionValue.insert(0, "DISTINCT ");
        }
        return this;
    }

    /**
     * 返回条件值
     *
     * @return String
     */
    @Override
    public String getValue() {
        return this.conditionValue.toString();
    }

    /**
     * 返回查询参数构造器
     *
     * @return QueryParams.Builder
     */
    @Override
    public QueryParams.Builder getQueryParamsBuilder() {
        return queryParamsBuilder;
    }

    /**
     * 查询条件类型
     */
    public enum QueryType {
        EQUALS("="),
        NOT_EQUALS("!="),
        IS_NULL("IS NULL"),
        IS_NOT_NULL("IS NOT NULL"),
        GREATER_THEN(">"),
        GREATER_EQUALS_THEN(">="),
        LESS_THEN("<"),
        LESS_EQUALS_THEN("<=");
        private final String value;

        QueryType(String value) {
            this.value = value;
        }

        /**
         * Matches the exact operator text and returns null when none matches; for example,
         * toType(">=") gives GREATER_EQUALS_THEN, and is() reports whether any match exists.
         */
        public static QueryType toType(String value) {
            return Stream.of(QueryType.values()).filter(item -> item.value.equals(value)).findAny().orElse(null);
        }

        public static boolean is(String value) {
            return toType(value) != null;
        }

        public String getValue() {
            return value;
        }
    }

    public enum WhereType {
        AND("AND"),
        OR("OR");
        private final String value;

        WhereType(String value) {
            this.value = value;
        }

        /**
         * Matches "AND" or "OR" exactly and is case-sensitive; anything else returns null.
         */
        public static WhereType toType(String value) {
            return Stream.of(WhereType.values()).filter(item -> item.value.equals(value)).findAny().orElse(null);
        }

        public static boolean is(String value) {
            return toType(value) != null;
        }

        public String getValue() {
            return value;
        }
    }

    @Override
    public Condition clone() {
        try {
            // super.clone copies field references, so both fields are then replaced. The text gets
            // its own StringBuilder, and the parameters go into a new Builder seeded from the
            // built parameter list.
            Condition cloned = (Condition) super.clone();
            cloned.conditionValue = new StringBuilder(this.conditionValue.toString());
            IQueryParamsProxy queryParams = queryParamsBuilder.build();
            cloned.queryParamsBuilder = new QueryParams.Builder()
                    .parameterList(queryParams.getParameterList());
            return cloned;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone does not throw here; the catch only
            // satisfies the checked exception.
            throw new RuntimeException("克隆 Condition 失败", e);
        }
    }
}
