/*
 * Runs SqlAction against the default pg source and the named maria source. For each source it
 * checks the Hibernate dialect it resolves to, an insert count, and paged queries that use a named
 * parameter and an IN list bound from a JSON array. It also checks that locate can be called on
 * PostgreSQL. Finally it checks that a call with no SQL name or an unknown data source name is
 * refused.
 */
package com.af.v4.system.common.jpa;

import com.af.v4.DatabaseTest;
import com.af.v4.system.common.core.exception.CheckedException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.jpa.utils.QueryParams;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlActionTest extends DatabaseTest {

    /**
     * 默认数据源（pg）与命名数据源（maria）：方言、DDL/DML、命名参数与IN列表、分页
     */
    @ParameterizedTest
    @CsvSource({"pg, PostgreSQLDialect", "maria, MariaDBDialect"})
    void execAndPagedQueryOnEachDataSource(String dataSource, String dialect) {
        // dialectOf returns the fully qualified class name, so the CSV column holds only the
        // simple name.
        assertEquals("org.hibernate.dialect." + dialect, dialectOf(dataSource));

        exec(dataSource, "DROP TABLE IF EXISTS t_sql", "CREATE TABLE t_sql (id INT PRIMARY KEY, name VARCHAR (20))");
        // exec returns the affected row count, which is 4 for this four-row insert.
        Integer inserted = transactionTemplate.execute(status ->
                sqlAction.exec("insert", "INSERT INTO t_sql VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd')", dataSource));
        assertEquals(4, inserted);

        // The builder is reused for both pages, and each build() takes the pageNo and pageSize set
        // just before it.
        QueryParams.Builder params = new QueryParams.Builder().dataSource(dataSource)
                .addParameter("min", 1).addParameter("names", new JSONArray("['a', 'b', 'c', 'd']"));
        String sql = "SELECT id, name FROM t_sql WHERE id > :min AND name IN (:names) ORDER BY id";
        // Rows with id > 1 are ids 2, 3 and 4, so with a page size of 2, pageNo 2 leaves only id
        // 4.
        JSONArray secondPage = transactionTemplate.execute(status ->
                sqlAction.query("page", sql, params.pageNo(2).pageSize(2).build()));
        assertTrue(new JSONArray("[{id: 4, name: d}]").similar(secondPage), secondPage.toString());
        // pageNo 0 gives ids 2 and 3, which is the same first page.
        JSONArray firstPage = transactionTemplate.execute(status ->
                sqlAction.query("page", sql, params.pageNo(0).pageSize(2).build()));
        assertEquals(2, firstPage.getJSONObject(0).getInt("id"));
        assertEquals(2, firstPage.length());
    }

    @Test
    void monitorInterceptorTranslatesFunctionsForPostgres() {
        // PostgreSQL没有locate函数：经MonitorInterceptor翻译为position才能执行
        assertEquals(2, query("pg", "SELECT locate('b', 'abc') v").getJSONObject(0).getInt("v"));
    }

    @Test
    void refusesUnnamedSqlAndUnknownDataSource() {
        QueryParams params = new QueryParams.Builder().build();
        // An empty SQL name and a null one are both refused with CheckedException.
        assertThrows(CheckedException.class, () -> sqlAction.query("", "SELECT 1", params));
        assertThrows(CheckedException.class, () -> sqlAction.exec(null, "SELECT 1", null));
        // An unknown data source name gives a ServiceException whose message names that source.
        ServiceException e = assertThrows(ServiceException.class, () -> query("nowhere", "SELECT 1"));
        assertEquals("数据源[nowhere]不存在", e.getMessage());
    }
}
