/*
 * Checks that the clickhouse data source resolves to the project's ClickHouse dialect, and that
 * partialSave and partialSaveWithSharding write rows into a Memory-engine table there, including a
 * value that contains a single quote.
 */
package com.af.v4.system.common.jpa;

import com.af.v4.DatabaseTest;
import com.af.v4.system.common.datasource.DynamicDataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClickhouseTest extends DatabaseTest {

    @Test
    void partialSaveOnClickhouseWritesThroughClickhouseService() {
        assertEquals("com.af.v4.system.common.jpa.dialect.MyClickHouseDialect", dialectOf("clickhouse"));
        exec("clickhouse", "DROP TABLE IF EXISTS t_event",
                "CREATE TABLE t_event (id String, name String, amount Int32) ENGINE = Memory");
        // The saves run with clickhouse as the current data source instead of passing its name.
        DynamicDataSource.withDataSource("clickhouse", () -> {
            entityService.partialSave("t_event", new JSONArray()
                    .put(new JSONObject().put("id", "e1").put("name", "open").put("amount", 5))
                    .put(new JSONObject().put("id", "e2").put("name", "it's").put("amount", 7)));
            entityService.partialSaveWithSharding("t_event",
                    new JSONArray().put(new JSONObject().put("id", "e3").put("name", "close").put("amount", 1)), "yyyyMM");
        });
        // The sharded row e3 is expected in t_event itself, not in a dated table, and it's must
        // come back unchanged.
        JSONArray rows = query("clickhouse", "SELECT id, name, amount FROM t_event ORDER BY id");
        JSONArray expected = new JSONArray("[{id: e1, name: open, amount: 5}, {id: e2, name: \"it's\", amount: 7},"
                + " {id: e3, name: close, amount: 1}]");
        assertTrue(expected.similar(rows), rows.toString());
    }
}
