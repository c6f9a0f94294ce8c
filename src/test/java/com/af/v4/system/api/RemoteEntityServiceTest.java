/*
 * Exercises each remote EntityService call against a freshly created pg t_user table and checks
 * the effects with local EntityService reads, so remote and local calls must reach the same
 * database. Remote responses are read through their code and data fields.
 */
package com.af.v4.system.api;

import com.af.v4.DatabaseTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * 经 OpenFeign 与 HTTP 调用替身宿主 remote.host.RemoteEntityHost（服务名 af-remote 由简单服务发现解析到本机）
 */
class RemoteEntityServiceTest extends DatabaseTest {

    private static final String SERVICE = "af-remote";

    @Test
    void remoteCallsReachTheOtherService() {
        exec("pg", "DROP TABLE IF EXISTS t_user",
                "CREATE TABLE t_user (id SERIAL PRIMARY KEY, name VARCHAR (50), age INT, phone VARCHAR (200), level INT)");
        // A single object returns its new id under data.id; the batch call below returns an array
        // of objects whose ids follow the input order.
        JSONObject saved = entityService.remotePartialSave(SERVICE, "t_user", new JSONObject().put("name", "r1").put("age", 1));
        assertEquals(200, saved.getInt("code"));
        String id = saved.getJSONObject("data").getString("id");
        assertEquals("r1", entityService.getById("t_user", id).getString("name"));
        JSONArray batch = entityService.remotePartialSave(SERVICE, "t_user", new JSONArray()
                .put(new JSONObject().put("name", "r2")).put(new JSONObject().put("name", "r3"))).getJSONArray("data");
        String id2 = batch.getJSONObject(0).getString("id");
        String id3 = batch.getJSONObject(1).getString("id");

        assertEquals("r1", entityService.remoteGetById(SERVICE, "t_user", id).getJSONObject("data").getString("name"));
        // Of the three rows, only the ids of r1 and r3 are requested, so two come back.
        assertEquals(2, entityService.remoteFindAllByIds(SERVICE, "t_user", new JSONArray().put(id).put(id3)).getJSONArray("data").length());
        assertEquals(3, entityService.remoteFindAll(SERVICE, "t_user").getJSONArray("data").length());
        assertEquals(3, entityService.remoteGetCount(SERVICE, "t_user").getJSONObject("data").getInt("count"));

        // name is the key, so the existing row named r1 gets age 9, which the local read of id
        // then shows.
        entityService.remoteSaveByKey(SERVICE, "t_user", new JSONObject().put("name", "r1").put("age", 9), new JSONArray().put("name"));
        assertEquals(9, entityService.getById("t_user", id).getInt("age"));

        assertEquals(1, entityService.remoteDelete(SERVICE, "t_user", id).getJSONObject("data").getInt("affected"));
        assertNull(entityService.getById("t_user", id));
        // After r1 is gone only r2 and r3 remain, so deleting both reports 2 and leaves the table
        // empty.
        assertEquals(2, entityService.remoteDeleteAllByIds(SERVICE, "t_user", new JSONArray().put(id2).put(id3))
                .getJSONObject("data").getInt("affected"));
        assertEquals(0L, entityService.getCount("t_user"));
    }
}
