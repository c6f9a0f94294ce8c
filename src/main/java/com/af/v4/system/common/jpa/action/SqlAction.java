/*
 * Runs named native SQL through Hibernate sessions taken from SessionPool. For a query, an
 * InnerSQLCall binds the parameters, applies optional paging and maps rows with
 * StandardAliasTransformer into a JSONArray. That array is logged in shortened form and then
 * passed through DesensitizationTool before it is returned. For an update, exec returns the
 * affected row count. Both paths go through sqlMonitor, which rejects an empty name, logs the
 * parameters, runs the work inside the data source named by the query parameters and logs the
 * elapsed time even when the work throws.
 */
package com.af.v4.system.common.jpa.action;

import com.af.v4.system.common.core.constant.CodeNormsConstants;
import com.af.v4.system.common.core.exception.CheckedException;
import com.af.v4.system.common.core.proxy.jpa.IQueryParamsProxy;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.transformer.StandardAliasTransformer;
import com.af.v4.system.common.jpa.utils.DesensitizationTool;
import com.af.v4.system.common.jpa.utils.QueryParams;

import java.util.List;
import java.util.function.Supplier;

import org.hibernate.Session;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.TupleTransformer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Component
public class SqlAction {

    private static final Logger log = LoggerFactory.getLogger(SqlAction.class);

    private final SessionPool sessionPool;
    private final DesensitizationTool desensitizationTool;

    public SqlAction(SessionPool sessionPool, DesensitizationTool desensitizationTool) {
        this.sessionPool = sessionPool;
        this.desensitizationTool = desensitizationTool;
    }


    /**
     * 执行查询类SQL
     *
     * @param sql         SQL内容
     * @param queryParams 查询参数
     * @return 查询结果
     */
    public JSONArray query(String name, String sql, IQueryParamsProxy queryParams) {
        return (JSONArray) this.sqlMonitor(() -> {
            InnerSQLCall sqlCall = new InnerSQLCall(sql, queryParams, StandardAliasTransformer.INSTANCE);
            // The session is taken inside the supplier, so it is obtained within the
            // DynamicDataSource.withDataSource call made by sqlMonitor, not before it.
            JSONArray array = sqlCall.doInHibernate(sessionPool.getSession());
            // The result is logged before desensitization processing runs on it.
            writeSqlResult(name, array);
            return desensitizationTool.processEncryption(array);
        }, name, queryParams);
    }

    /**
     * 执行DDL类SQL
     *
     * @param sql        SQL内容
     * @param dataSource 数据源
     * @return 受影响行数
     */
    public Integer exec(String name, String sql, String dataSource) {
        // Only the data source name is wrapped in a QueryParams, so sqlMonitor can read it the
        // same way as for a query; the statement itself gets no bound parameters.
        return (Integer) this.sqlMonitor(() -> {
            Session session = sessionPool.getSession();
            NativeQuery<?> queryObject = session.createNativeQuery(sql);
            return queryObject.executeUpdate();
        }, name, new QueryParams.Builder().dataSource(dataSource).build());
    }

    /**
     * 执行调用并监控器过程
     *
     * @param supplier 业务方法
     * @param name     SQL名称
     * @return 查询结果
     */
    private Object sqlMonitor(Supplier<Object> supplier, String name, IQueryParamsProxy queryParams) {
        // The name is checked first, so an empty name fails with E_01 before anything is logged,
        // timed or executed.
        if (StringUtils.isEmpty(name)) {
            throw new CheckedException(CodeNormsConstants.E_01);
        }

        log.info("执行SQL[{}]，查询参数：{}", name, queryParams);

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        // The finally block logs the duration whether the supplier returns or throws.
        try {
            return DynamicDataSource.withDataSource(queryParams.getDataSource(), supplier);
        } finally {
            stopWatch.stop();
            long time = stopWatch.getTotalTimeMillis();
            log.info("SQL[{}]耗时：{}ms", name, time);
        }
    }

    private void writeSqlResult(String name, JSONArray array) {
        String result = array.toString();
        int length = result.length();
        // Long results are cut for the log only. For example, a 2500-character result keeps its
        // first 2000 characters plus a note that 500 more follow; the returned array is unchanged.
        if (length > 2000) {
            result = result.substring(0, 2000) + "...后续还有" + (length - 2000) + "个字符";
        }
        log.info("SQL[{}]查询结果: \n{}", name, result);
    }

    /**
     * Hibernate callback that turns one native query plus its parameters into a JSONArray of rows
     * shaped by the given transformer.
     */
    private record InnerSQLCall(String sql, IQueryParamsProxy queryParams,
                                TupleTransformer<?> transformer) implements HibernateCallback<JSONArray> {

        @Override
        public JSONArray doInHibernate(Session session) {
            NativeQuery<?> q = session.createNativeQuery(sql);

            // 是否分页
            Integer pageNo = queryParams.getPageNo();
            Integer pageSize = queryParams.getPageSize();

            // 设置参数
            JSONObject parameterList = queryParams.getParameterList();
            if (parameterList != null) {
                for (String key : parameterList.keySet()) {
                    Object value = parameterList.get(key);
                    // JSON arrays and objects are converted to plain Java Lists and Maps before
                    // binding, so no org.json type is bound. This is how IN lists built by
                    // Condition.in and notIn arrive at the query.
                    if (value instanceof JSONArray list) {
                        q.setParameter(key, list.toList());
                    } else if (value instanceof JSONObject object) {
                        q.setParameter(key, object.toMap());
                    } else {
                        q.setParameter(key, value);
                    }
                }
            }

            q.setTupleTransformer(transformer);

            try {
                List<?> list;
                // Paging applies only when pageSize is positive. pageNo counts from 1, and 0 is
                // treated as the first page: pageNo 3 with pageSize 20 gives resolvedPageNo 2 and
                // firstResult 40. A null or negative pageNo starts at row 0. A null or
                // non-positive pageSize returns all rows.
                if (pageSize != null && pageSize > 0) {
                    if (pageNo != null && pageNo >= 0) {
                        int resolvedPageNo = pageNo > 0 ? pageNo - 1 : 0;
                        int firstResult = resolvedPageNo * pageSize;
                        list = q.setFirstResult(firstResult).setMaxResults(pageSize).list();
                    } else {
                        list = q.setFirstResult(0).setMaxResults(pageSize).list();
                    }
                } else {
                    list = q.list();
                }

                return new JSONArray(list);
            } catch (SQLGrammarException e) {
                String msg = "sql:\n" + sql + "\n" + e.getMessage();
                throw new SQLGrammarException(msg, e.getSQLException());
            }
        }
    }

}
