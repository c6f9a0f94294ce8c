/*
 * Writes entity rows to ClickHouse as one multi-row INSERT with named parameters. Entity metadata
 * maps attributes to columns, and the statement runs on the current data source's Hibernate
 * session.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.types.MetaData;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.query.NativeQuery;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * ClickHouse写入服务
 */
@Service
public class ClickhouseService {

    private final SessionPool sessionPool;
    private final MetaDataService metaDataService;

    public ClickhouseService(SessionPool sessionPool, MetaDataService metaDataService) {
        this.sessionPool = sessionPool;
        this.metaDataService = metaDataService;
    }

    /**
     * 在当前（ClickHouse）数据源上以一条多行INSERT写入实体数据
     *
     * @param entityName 实体名称
     * @param rows       数据行
     */
    public void save(String entityName, JSONArray rows) {
        MetaData md = metaDataService.getMetaMapItemByKey(entityName);
        // 属性 -> 列名，只取数据行中出现的属性
        Map<String, String> columns = new LinkedHashMap<>();
        // Collects the union of attributes over all rows in first-seen order. The id attribute
        // keeps its own name as its column, and attributes unknown to the metadata are dropped.
        for (Object item : rows) {
            for (String attr : ((JSONObject) item).keySet()) {
                if (attr.equals(md.getIdColName())) {
                    columns.put(attr, attr);
                } else if (md.getColumns().containsKey(attr)) {
                    columns.put(attr, md.getColumns().get(attr).col);
                }
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO " + md.getTableName() + " (")
                .append(String.join(", ", columns.values())).append(") VALUES ");
        // Placeholders combine the attribute and the row index; for example, two rows with id and
        // name give VALUES (:id_0, :name_0), (:id_1, :name_1).
        for (int i = 0; i < rows.length(); i++) {
            sql.append(i == 0 ? "(" : ", (");
            int index = 0;
            for (String attr : columns.keySet()) {
                sql.append(index++ == 0 ? ":" : ", :").append(attr).append("_").append(i);
            }
            sql.append(")");
        }
        NativeQuery<?> query = sessionPool.getSession().createNativeQuery(sql.toString());
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            for (String attr : columns.keySet()) {
                // A row that lacks a column or holds JSON null binds SQL NULL, since isNull is
                // true in both cases.
                query.setParameter(attr + "_" + i, row.isNull(attr) ? null : row.get(attr));
            }
        }
        query.executeUpdate();
    }
}
