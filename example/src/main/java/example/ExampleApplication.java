/*
 * Starts a Spring Boot application that scans the com.af.v4 packages and, once the context is up,
 * runs one demo. The demo recreates the e_customer table on two data sources, saves rows and reads
 * them back by id and by a condition, then runs a named report. The runner gets SqlAction,
 * EntityService, ReportService and TransactionTemplate as injected beans, and its steps run in
 * order on the startup thread.
 */
package example;

import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.utils.Condition;
import com.af.v4.system.common.report.service.ReportService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 示例：建表、保存并读取实体、条件查询（PostgreSQL 默认数据源与 MariaDB 命名数据源），运行报表
 */
@SpringBootApplication(scanBasePackages = "com.af.v4")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    CommandLineRunner example(SqlAction sqlAction, EntityService entityService, ReportService reportService,
                              TransactionTemplate transactionTemplate) {
        return args -> {
            // The tables must exist before partialSave runs below, so the drop and create block
            // comes first.
            transactionTemplate.executeWithoutResult(status -> {
                // The first pass gives no data source name and the second names "maria", so the
                // same DDL runs once for each.
                for (String dataSource : new String[]{null, "maria"}) {
                    sqlAction.exec("example@drop", "DROP TABLE IF EXISTS e_customer", dataSource);
                    sqlAction.exec("example@create", "CREATE TABLE e_customer (id VARCHAR (32) PRIMARY KEY,"
                            + " name VARCHAR (50), city VARCHAR (50), points INT)", dataSource);
                }
            });
            JSONArray customers = new JSONArray()
                    .put(new JSONObject().put("name", "Li Lei").put("city", "Xian").put("points", 120))
                    .put(new JSONObject().put("name", "Han Meimei").put("city", "Beijing").put("points", 80))
                    .put(new JSONObject().put("name", "Wang Fang").put("city", "Xian").put("points", 45));
            // Only the id of the first saved row, Li Lei, is kept, and it is read from the
            // returned array, so the save result must carry the generated ids.
            String id = entityService.partialSave("e_customer", customers).getJSONObject(0).getString("id");
            System.out.println("getById (pg): " + entityService.getById("e_customer", id));
            // Only Li Lei qualifies: he is in Xian with 120 points, Wang Fang is in Xian with only
            // 45, and Han Meimei is in Beijing.
            System.out.println("getByCondition city = Xian AND points > 50 (pg): " + entityService.getByCondition(
                    "name, points", "e_customer", Condition.build().eq("city", "Xian").and().gt("points", 50)));

            // The single-object overload with a data source name saves one row to "maria" and
            // returns it as an object, not an array.
            String mariaId = entityService.partialSave("e_customer",
                    new JSONObject().put("name", "Zhang San").put("city", "Shanghai").put("points", 10), "maria").getString("id");
            System.out.println("getById (maria): " + entityService.getById("*", "e_customer", mariaId, "maria"));

            // Runs the report named cityReport with minPoints 50 as its input variables.
            System.out.println("report cityReport: " + reportService.run("cityReport", new JSONObject().put("minPoints", 50)));
        };
    }
}
