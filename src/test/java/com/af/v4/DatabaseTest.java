/*
 * Gives database tests autowired services and helpers that run SQL, queries and dialect lookups
 * inside a TransactionTemplate transaction for a named data source. exec passes the data source
 * name directly to SqlAction, while query and dialectOf make it the current source through
 * DynamicDataSource.withDataSource around their calls.
 */
package com.af.v4;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.utils.QueryParams;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 测试基类：一个共享的Spring上下文，连接 .ci/start-databases 启动的本机数据库
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class DatabaseTest {

    @Autowired
    protected SqlAction sqlAction;

    @Autowired
    protected EntityService entityService;

    @Autowired
    protected TransactionTemplate transactionTemplate;

    @Autowired
    private SessionPool sessionPool;

    /**
     * 在一个事务中于指定数据源执行SQL
     */
    protected void exec(String dataSource, String... sqls) {
        // All statements share one transaction, so a statement that throws rolls back the ones
        // before it in the same call.
        transactionTemplate.executeWithoutResult(status -> {
            for (String sql : sqls) {
                sqlAction.exec("test@exec", sql, dataSource);
            }
        });
    }

    /**
     * 在一个事务中于指定数据源查询
     */
    protected JSONArray query(String dataSource, String sql) {
        // The default QueryParams carries no parameters and no paging, so the SQL must be complete
        // as given.
        return transactionTemplate.execute(status -> (JSONArray) DynamicDataSource.withDataSource(dataSource,
                () -> sqlAction.query("test@query", sql, new QueryParams.Builder().build())));
    }

    /**
     * 数据源的会话工厂所解析的Hibernate方言类名
     */
    protected String dialectOf(String dataSource) {
        // The session is taken inside withDataSource, so the dialect returned is that of the named
        // source's session factory.
        return transactionTemplate.execute(status -> DynamicDataSource.withDataSource(dataSource, () ->
                ((SessionFactoryImplementor) sessionPool.getSession().getSessionFactory()).getJdbcServices().getDialect())
                .getClass().getName());
    }
}
