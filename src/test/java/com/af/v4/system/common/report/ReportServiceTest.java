/*
 * Runs the userReport report over three seeded users and compares its JSON result with an expected
 * object. It checks that an unknown report name gives a ServiceException with code 404. It also
 * checks how CommonTools.union quotes array values into a comma-separated list.
 */
package com.af.v4.system.common.report;

import com.af.v4.DatabaseTest;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.report.service.ReportService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportServiceTest extends DatabaseTest {

    @Autowired
    private ReportService reportService;

    @Test
    void reportRunsItsSqlsAndRenders() {
        // Seeds users aged 30, 17 and 40; with minAge 18, the expected adults count is 2.
        exec("pg", "DROP TABLE IF EXISTS t_user",
                "CREATE TABLE t_user (id SERIAL PRIMARY KEY, name VARCHAR (50), age INT, phone VARCHAR (200), level INT)",
                "INSERT INTO t_user (name, age) VALUES ('alice', 30), ('bob', 17), ('carol', 40)");
        JSONObject result = (JSONObject) reportService.run("userReport", new JSONObject().put("minAge", 18));
        // similar compares keys and values both ways, so any extra or missing key in the result
        // fails the test.
        JSONObject expected = new JSONObject().put("app", "af-jpa-test").put("adults", 2)
                .put("picked", new JSONArray("[{name: alice}, {name: bob}]")).put("inList", "'alice','bob'");
        assertTrue(expected.similar(result), result.toString());
    }

    @Test
    void unknownReportIsRefused() {
        ServiceException e = assertThrows(ServiceException.class, () -> reportService.run("noSuchReport", new JSONObject()));
        // The code is checked rather than the message, so a refused report must carry 404.
        assertEquals(404, e.getCode());
    }

    @Test
    void unionQuotesEachValue() {
        // Numbers are quoted like strings and values are joined by commas without spaces. An empty
        // array gives an empty string, and a single quote inside a value is doubled.
        assertEquals("'a','1'", CommonTools.union(new JSONArray().put("a").put(1)));
        assertEquals("", CommonTools.union(new JSONArray()));
        assertEquals("'o''neil'", CommonTools.union(new JSONArray().put("o'neil")));
    }
}
