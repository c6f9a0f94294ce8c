/*
 * Runs named-parameter native queries through SqlAction. Every public method runs in a Spring
 * transaction that also rolls back on checked exceptions.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.utils.QueryParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * SQL服务
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class SqlService {

    private final SqlAction sqlAction;

    public SqlService(SqlAction sqlAction) {
        this.sqlAction = sqlAction;
    }

    /**
     * 执行带命名参数的原生查询
     *
     * @param sql    SQL内容
     * @param params 命名参数
     * @return 查询结果
     */
    public JSONArray query(String sql, JSONObject params) {
        // Each call passes the same SQL name, so all queries made through here share that one
        // name.
        return sqlAction.query("SqlService@query", sql, new QueryParams.Builder().parameterList(params).build());
    }
}
