/*
 * Drives EntityService end to end against real tables: reads, deletes and counts on the default
 * and a named source, model and table lookups, Condition queries, nested saves, id generators,
 * versioning, keyed and override saves, and dated sharded tables. Before each test the pg and
 * maria tables are dropped and recreated, so every test starts from empty tables whose SERIAL ids
 * begin at 1. Expected results below are traced from the users built by users().
 */
package com.af.v4.system.common.jpa;

import com.af.v4.DatabaseTest;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.jpa.utils.Condition;

import cn.hutool.core.date.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntityServiceTest extends DatabaseTest {

    /**
     * Computed once when the class loads, from the current year and month, matching the yyyyMM
     * pattern the sharded saves use.
     */
    private static final String SHARD = "t_log_" + DateUtil.format(new Date(), "yyyyMM");

    @BeforeEach
    void createTables() {
        for (String dataSource : new String[]{"pg", "maria"}) {
            // t_user and t_order exist on both pg and maria, so each data source case finds them;
            // the other tables exist only on pg.
            exec(dataSource, "DROP TABLE IF EXISTS t_user, t_order",
                    "CREATE TABLE t_user (id SERIAL PRIMARY KEY, name VARCHAR (50), age INT, phone VARCHAR (200), level INT)",
                    "CREATE TABLE t_order (id VARCHAR (32) PRIMARY KEY, f_user_id INT, title VARCHAR (50))");
        }
        // Recreating the sequence restarts it, so sequence ids do not carry over between tests.
        exec("pg", "DROP TABLE IF EXISTS t_seq_item, t_assigned, t_detail, t_detail_tag, t_animal, t_dog, t_dept, t_person, " + SHARD,
                "DROP SEQUENCE IF EXISTS s_seq_item", "CREATE SEQUENCE s_seq_item",
                "CREATE TABLE t_seq_item (id BIGINT PRIMARY KEY, name VARCHAR (50), version INT)",
                "CREATE TABLE t_assigned (id VARCHAR (20) PRIMARY KEY, name VARCHAR (50))",
                "CREATE TABLE t_detail (id VARCHAR (20) PRIMARY KEY, note VARCHAR (50), flag INT)",
                "CREATE TABLE t_detail_tag (id VARCHAR (32) PRIMARY KEY, name VARCHAR (50), f_detail VARCHAR (20))",
                "CREATE TABLE t_animal (id VARCHAR (32) PRIMARY KEY, kind VARCHAR (10), name VARCHAR (50))",
                "CREATE TABLE t_dog (id VARCHAR (32) PRIMARY KEY, bark VARCHAR (20))",
                "CREATE TABLE t_dept (id SERIAL PRIMARY KEY, name VARCHAR (50))",
                "CREATE TABLE t_person (id VARCHAR (32) PRIMARY KEY, name VARCHAR (50), f_dept INT)",
                "CREATE TABLE " + SHARD + " (id SERIAL PRIMARY KEY, msg VARCHAR (50))");
    }

    private JSONArray users(String... names) {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            // Ages go 25, 30, 35 by index and the fourth name gets null: users(bob, alice, carol,
            // dave) gives bob 25, alice 30, carol 35 and dave null.
            rows.put(new JSONObject().put("name", names[i]).put("age", i == 3 ? null : 25 + i * 5));
        }
        return rows;
    }

    /**
     * 读与删：默认数据源（null）与命名数据源（maria）
     */
    @ParameterizedTest
    @NullSource
    @ValueSource(strings = "maria")
    void readsAndDeletesOnEachDataSource(String dataSource) {
        // 值中的单引号与反斜杠原样保存
        JSONArray saved = entityService.partialSave("t_user", users("bob", "al'ice\\", "carol"), dataSource);
        // partialSave returns the saved rows in input order, each with its generated id.
        String bob = saved.getJSONObject(0).getString("id");
        String alice = saved.getJSONObject(1).getString("id");
        String carol = saved.getJSONObject(2).getString("id");

        assertEquals("al'ice\\", entityService.getById("name", "t_user", alice, dataSource).getString("name"));
        // An id with no matching row yields null rather than throwing.
        assertNull(entityService.getById("*", "t_user", -1, dataSource));
        assertEquals(2, entityService.findAllByIds("name", "t_user", new JSONArray().put(bob).put(carol), dataSource).length());
        assertEquals(3, entityService.findAll("name", "t_user", dataSource).length());
        assertEquals(3L, entityService.getCount("t_user", dataSource));

        entityService.partialSave("t_order", new JSONObject().put("title", "o"), dataSource);
        // The string is matched as one id value, so although one order exists nothing is removed.
        assertEquals(0, entityService.delete("t_order", "x' OR 'a'='a", dataSource));
        assertEquals(1, entityService.delete("t_user", bob, dataSource));
        // bob was already deleted, so of the three ids only two rows go.
        assertEquals(2, entityService.deleteAllByIds("t_user", new JSONArray().put(alice).put(carol).put(bob), dataSource));
        assertEquals(0L, entityService.getCount("t_user", dataSource));
    }

    @Test
    void modelAndTableLookups() {
        assertEquals("id", entityService.getTablePrimaryKey("t_user"));
        assertTrue(entityService.hasEntity("t_user"));
        assertFalse(entityService.hasEntity("t_nothing"));
        // Table names match regardless of case.
        assertTrue(entityService.hasTable("T_USER"));
        assertFalse(entityService.hasTable("t_nothing"));
        // t_log with yyyyMM finds the current shard table created above; no table exists for the
        // year-only name.
        assertTrue(entityService.hasTable("t_log", "yyyyMM"));
        assertFalse(entityService.hasTable("t_log", "yyyy"));
        exec("pg", "DROP TABLE IF EXISTS t_later");
        // hasTable follows the live schema: t_later, created after startup, is found on the next
        // call.
        assertFalse(entityService.hasTable("t_later"));
        exec("pg", "CREATE TABLE t_later (id INT)");
        assertTrue(entityService.hasTable("t_later"));
        // Unknown entity names throw rather than returning null.
        assertThrows(ServiceException.class, () -> entityService.getById("t_nothing", 1));
    }

    private List<Object> names(Condition condition) {
        // Rows are ordered by name, so each expected list below is alphabetical.
        JSONArray rows = entityService.getByCondition("name", "t_user", condition, "name");
        List<Object> names = new ArrayList<>();
        rows.forEach(row -> names.add(((JSONObject) row).get("name")));
        return names;
    }

    @Test
    void conditionsSelectRows() {
        entityService.partialSave("t_user", users("bob", "alice", "carol", "dave"));
        assertEquals(List.of("alice"), names(Condition.build().eq("name", "alice")));
        // eq with null matches the null age, so only dave.
        assertEquals(List.of("dave"), names(Condition.build().eq("age", null)));
        // The string null with neq excludes the null age, leaving three users.
        assertEquals(List.of("alice", "bob", "carol"), names(Condition.build().neq("age", "null")));
        assertEquals(List.of("alice", "carol"), names(Condition.build().neq("name", "bob").and().gt("age", 25)));
        assertEquals(List.of("alice", "carol"), names(Condition.build().gtEquals("age", 30)));
        assertEquals(List.of("bob"), names(Condition.build().lt("age", 30)));
        assertEquals(List.of("alice", "bob"), names(Condition.build().ltEquals("age", 30)));
        // between includes both ends: 25 and 30 match bob and alice.
        assertEquals(List.of("alice", "bob"), names(Condition.build().between("age", 25, 30)));
        assertEquals(List.of("carol"), names(Condition.build().between("age", new JSONArray("[31, 40]"))));
        assertEquals(List.of("bob", "carol"), names(Condition.build().like("name", "o")));
        // leftLike matches the end of the value and rightLike the start: alice ends in ce, carol
        // starts with ca.
        assertEquals(List.of("alice"), names(Condition.build().leftLike("name", "ce")));
        assertEquals(List.of("carol"), names(Condition.build().rightLike("name", "ca")));
        // 同一字段的多个条件各自绑定自己的值
        assertEquals(List.of("alice", "dave"), names(Condition.build().eq("name", "alice").or().like("name", "v")));
        assertEquals(List.of("bob", "dave"), names(Condition.build().rightLike("name", "b").or().rightLike("name", "d")));
        // The names ending in b or e are bob, alice and dave.
        assertEquals(List.of("alice", "bob", "dave"), names(Condition.build().leftLike("name", "b").or().leftLike("name", "e")));
        assertEquals(List.of("alice", "dave"), names(Condition.build().in("name", "alice", "dave")));
        assertEquals(List.of("bob", "carol"), names(Condition.build().notIn("name", new JSONArray("[alice, dave]"))));
        // 同名参数自动改名；子条件的参数并入父条件
        assertEquals(List.of("alice", "bob"), names(Condition.build().eq("name", "alice").or().eq("name", "bob")));
        assertEquals(List.of("alice", "bob"), names(Condition.build().eq("name", "alice")
                .or(Condition.build().eq("name", "bob"))));
        // Age above 25 keeps alice 30 and carol 35, since dave's null never compares; the nested
        // part then keeps only alice, the one under 35.
        assertEquals(List.of("alice"), names(Condition.build().gt("age", 25)
                .and(Condition.build().lt("age", 35).or().eq("name", "dave"))));

        JSONArray byAge = entityService.getByCondition("name", "t_user", Condition.build().gt("age", 0).orderBy("age DESC"));
        assertEquals("carol", byAge.getJSONObject(0).getString("name"));
        // The null age fails gt 0, so bob, alice and carol each form their own age and name group.
        JSONArray grouped = entityService.getByCondition("age, count(*) c", "t_user",
                Condition.build().gt("age", 0).groupBy("age", "name"));
        assertEquals(3, grouped.length());

        Condition base = Condition.build().gt("age", 20);
        // The clone gets its own condition, so adding to it leaves base unchanged: base keeps ages
        // over 20, while the copy keeps only bob at 25.
        Condition copy = base.clone();
        copy.and().lt("age", 30);
        assertEquals(List.of("alice", "bob", "carol"), names(base));
        assertEquals(List.of("bob"), names(copy));
    }

    @Test
    void savesLinksSubclassesInversesAndLiftedEntities() {
        JSONObject user = new JSONObject().put("name", "owner")
                .put("orders", new JSONArray().put(new JSONObject().put("title", "o1")).put(new JSONObject().put("title", "o2")));
        // The orders array is saved as child t_order rows whose f_user_id is set to the new user's
        // id.
        String userId = entityService.partialSave("t_user", user).getString("id");
        assertEquals(2, entityService.getByCondition("t_order", Condition.build().eq("f_user_id", userId)).length());

        // A row that carries an id updates that row rather than inserting a new one.
        entityService.partialSave("t_user", new JSONObject().put("id", userId).put("name", "renamed"));
        assertEquals("renamed", entityService.getById("t_user", userId).getString("name"));
        // 批量中更新不到行则失败，整批回滚
        ServiceException missing = assertThrows(ServiceException.class, () -> entityService.partialSave("t_user",
                new JSONArray().put(new JSONObject().put("name", "rolled back")).put(new JSONObject().put("id", -1).put("name", "x"))));
        // Code 400, and the count of 1 shows the first row of the batch was not kept.
        assertEquals(400, missing.getCode());
        assertEquals(1L, entityService.getCount("t_user"));

        // kind dog sends bark to t_dog under the same id; the cat's bark is not stored, which the
        // single t_dog row confirms.
        String dog = entityService.partialSave("t_animal", new JSONObject().put("kind", "dog").put("name", "rex").put("bark", "woof")).getString("id");
        entityService.partialSave("t_animal", new JSONObject().put("kind", "cat").put("name", "tom").put("bark", "meow"));
        JSONArray dogs = query("pg", "SELECT id, bark FROM t_dog");
        assertTrue(new JSONArray().put(new JSONObject().put("id", dog).put("bark", "woof")).similar(dogs), dogs.toString());
        // 修改时行中没有分支实体的属性
        entityService.partialSave("t_animal", new JSONObject().put("id", dog).put("kind", "dog").put("name", "max"));
        assertEquals("max", entityService.getById("t_animal", dog).getString("name"));

        String dept = entityService.partialSave("t_dept", new JSONObject().put("name", "R&D")).getString("id");
        // f_dept given as an object saves that dept, renaming it, and stores its id as the foreign
        // key.
        String person = entityService.partialSave("t_person", new JSONObject().put("name", "p")
                .put("f_dept", new JSONObject().put("id", dept).put("name", "Research"))).getString("id");
        assertEquals(Integer.parseInt(dept), entityService.getById("t_person", person).getInt("f_dept"));
        assertEquals("Research", entityService.getById("t_dept", dept).getString("name"));

        // t_vip writes into t_user, including level.
        String vip = entityService.partialSave("t_vip", new JSONObject().put("name", "v").put("level", 3)).getString("id");
        assertEquals(3, entityService.getById("t_user", vip).getInt("level"));
        // 分表保存提升实体不改动父实体的元模型
        entityService.partialSaveWithSharding("t_vip", new JSONObject().put("name", "v2").put("level", 4), null);
        String plain = entityService.partialSave("t_user", new JSONObject().put("name", "u").put("level", 5)).getString("id");
        // The plain t_user save ignores level, so it stays null.
        assertTrue(entityService.getById("t_user", plain).isNull("level"));
    }

    @Test
    void idGeneratorsAndVersion() {
        // The new row gets version 1; saving with the current version raises it to 2, and saving
        // again with the old 1 throws.
        String id = entityService.partialSave("t_seq_item", new JSONObject().put("name", "s")).getString("id");
        assertEquals(1, entityService.getById("t_seq_item", id).getInt("version"));
        entityService.partialSave("t_seq_item", new JSONObject().put("id", id).put("name", "s2").put("version", 1));
        assertEquals(2, entityService.getById("t_seq_item", id).getInt("version"));
        assertThrows(ServiceException.class, () -> entityService.partialSave("t_seq_item",
                new JSONObject().put("id", id).put("name", "stale").put("version", 1)));
        String next = entityService.partialSave("t_seq_item", new JSONObject().put("name", "next")).getString("id");
        // Ids come from s_seq_item, so the next insert takes the following value.
        assertEquals(Long.parseLong(id) + 1, Long.parseLong(next));

        assertEquals("A1", entityService.partialSave("t_assigned", new JSONObject().put("id", "A1").put("name", "first")).getString("id"));
        // An assigned id that already exists makes the second save an update, which leaves a
        // single row.
        entityService.partialSave("t_assigned", new JSONObject().put("id", "A1").put("name", "second"));
        assertTrue(new JSONArray("[{id: A1, name: second}]").similar(entityService.findAll("t_assigned")));
        // 主表id方式：子实体沿用父实体的字符串id，下一级以它为外键；布尔列可为null
        entityService.partialSave("t_assigned", new JSONObject().put("id", "A2").put("detail", new JSONObject().put("note", "d")
                .put("flag", JSONObject.NULL).put("tags", new JSONArray().put(new JSONObject().put("name", "t")))));
        assertTrue(new JSONArray("[{id: A2, flag: null}]").similar(query("pg", "SELECT id, flag FROM t_detail")));
        assertTrue(new JSONArray("[{f_detail: A2}]").similar(query("pg", "SELECT f_detail FROM t_detail_tag")));

        String guid = entityService.partialSave("t_order", new JSONObject().put("title", "g")).getString("id");
        // A GUID id here is 32 characters long.
        assertEquals(32, guid.length());
    }

    @Test
    void saveByKeyAndOverrideSave() {
        String id = entityService.partialSave("t_user", new JSONObject().put("name", "k").put("age", 1)).getString("id");
        JSONArray key = new JSONArray().put("name");
        // The key name=k finds the existing row, so the same id comes back and age becomes 2.
        assertEquals(id, entityService.saveByKey("t_user", new JSONObject().put("name", "k").put("age", 2), key).getString("id"));
        assertEquals(2, entityService.getById("t_user", id).getInt("age"));
        // With the flag false, a match on the existing row makes it throw.
        assertThrows(ServiceException.class, () -> entityService.saveByKey("t_user", new JSONObject().put("name", "k"), key, false));
        entityService.saveByKey("t_user", new JSONObject().put("name", "other").put("id", id), key);
        entityService.partialSave("t_user", new JSONObject().put("name", "k"));
        assertThrows(ServiceException.class, () -> entityService.saveByKey("t_user", new JSONObject().put("name", "k"), key));
        // Three rows means the save keyed on other added a row instead of renaming the row with
        // the given id, so the keyed save just above met two rows named k and threw.
        assertEquals(3L, entityService.getCount("t_user"));
        // 命名数据源上按键查找
        String mariaId = entityService.partialSave("t_user", new JSONObject().put("name", "k"), "maria").getString("id");
        // The lookup runs on maria, where the only row named k is the one just saved.
        assertEquals(mariaId, entityService.saveByKey("t_user", new JSONObject().put("name", "k"), key, true, "maria").getString("id"));

        entityService.partialSave("t_order", new JSONArray().put(new JSONObject().put("title", "old").put("f_user_id", id)));
        // Rows whose f_user_id equals id are replaced by the given array, so only new remains.
        entityService.overrideSave("t_order", new JSONArray().put(new JSONObject().put("title", "new").put("f_user_id", id)), "f_user_id", id);
        JSONArray orders = entityService.getByCondition("title", "t_order", Condition.build().eq("f_user_id", id));
        assertTrue(new JSONArray("[{title: new}]").similar(orders), orders.toString());
        // 实体名与表名不同，外键为字符串
        entityService.partialSave("t_tag", new JSONObject().put("name", "old").put("f_detail", "D1"));
        entityService.overrideSave("t_tag", new JSONArray().put(new JSONObject().put("name", "new").put("f_detail", "D1")), "f_detail", "D1");
        assertTrue(new JSONArray("[{name: new}]").similar(query("pg", "SELECT name FROM t_detail_tag")));
    }

    @Test
    void shardedSaveGoesToDatedTable() {
        entityService.partialSaveWithSharding("t_log", new JSONObject().put("msg", "auto"), "yyyyMM");
        // With the extra true argument the given id 1000 is written as it is instead of a
        // generated one.
        entityService.partialSaveWithSharding("t_log", new JSONObject().put("id", 1000).put("msg", "kept"), "yyyyMM", true);
        JSONArray rows = query("pg", "SELECT id, msg FROM " + SHARD + " ORDER BY id");
        // The auto row takes the first SERIAL value, 1, of the freshly created shard table.
        assertTrue(new JSONArray("[{id: 1, msg: auto}, {id: 1000, msg: kept}]").similar(rows), rows.toString());
    }
}
