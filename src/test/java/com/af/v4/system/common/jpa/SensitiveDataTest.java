/*
 * Checks that a phone value saved through the entity service is stored in the pg database in a
 * different form starting with DesensitizationTool.PREFIX, yet read back as the original text. It
 * also checks that an interceptor whose tool is built from an empty string leaves a row's phone
 * value unchanged.
 */
package com.af.v4.system.common.jpa;

import com.af.v4.DatabaseTest;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.sensitive.SensitiveDataInterceptor;
import com.af.v4.system.common.jpa.service.MetaDataService;
import com.af.v4.system.common.jpa.utils.DesensitizationTool;

import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SensitiveDataTest extends DatabaseTest {

    /**
     * Supplies the t_user metadata that beforeSave needs in the last step.
     */
    @Autowired
    private MetaDataService metaDataService;

    @Test
    void sensitiveColumnIsStoredEncryptedAndReadInPlainText() throws Exception {
        // Recreates t_user on the pg source so each run starts from an empty table.
        exec("pg", "DROP TABLE IF EXISTS t_user",
                "CREATE TABLE t_user (id SERIAL PRIMARY KEY, name VARCHAR (50), age INT, phone VARCHAR (200), level INT)");
        // partialSave returns the saved row, and the generated SERIAL id is taken from it.
        String id = entityService.partialSave("t_user", new JSONObject().put("name", "s").put("phone", "13800000000")).getString("id");
        assertEquals("13800000000", entityService.getById("t_user", id).getString("phone"));
        // Reads the row over a raw JDBC connection, which bypasses the entity service, so the
        // value seen is what the database holds.
        try (Connection connection = DynamicDataSource.getWrapper().getDataSource().getConnection();
             ResultSet rs = connection.createStatement().executeQuery("SELECT phone, name FROM t_user WHERE id = " + id)) {
            assertTrue(rs.next());
            // The raw stored value is passed as the failure message, so a failing run shows what
            // was actually written.
            assertTrue(rs.getString("phone").startsWith(DesensitizationTool.PREFIX), rs.getString("phone"));
            // name is stored unchanged; only phone is expected to differ.
            assertEquals("s", rs.getString("name"));
        }

        // 未配置密钥时原样保存
        JSONObject row = new JSONObject().put("phone", "13900000000");
        // beforeSave changes the given JSONObject in place, so the assertion below reads that same
        // object.
        new SensitiveDataInterceptor(new DesensitizationTool("")).beforeSave("t_user", row, metaDataService.getMetaMapItemByKey("t_user"));
        assertEquals("13900000000", row.getString("phone"));
    }
}
