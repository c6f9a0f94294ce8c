/*
 * Holds the parsed model of one entity: table and id settings, an optional version column, and
 * maps keyed by property name for columns, one-to-many links, parent associations, branch
 * subclasses, many-to-one references and encrypted properties. The public constructor fills every
 * field from a definition JSONObject, falling back to defaults for absent keys, and the private
 * parse helper turns each keyed section into a map through a per-section parser. copy builds an
 * instance with fresh maps and set over the same entries, so the copy's table name and map
 * contents can change without touching the source.
 */
package com.af.v4.system.common.jpa.types;

import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;
import com.af.v4.system.common.jpa.enums.IDTypeEnum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * 实体元模型，由实体定义文件（entity/*.json）解析得到，各映射均以属性名为键
 */
public class MetaData {

    private final String entityName;
    /**
     * The only field that can change after construction, through setTableName.
     */
    private String tableName;
    private final String idColName;
    private final ColumnTypeEnum idType;
    private final IDTypeEnum idGenerator;
    private final String sequence;
    private final String verName;
    private final String verColName;
    private final ColumnTypeEnum verType;
    /**
     * 属性 -> (列名, 类型)
     */
    private final Map<String, Pair> columns;
    /**
     * 一对多关系：属性 -> (子实体名, 类型)
     */
    private final Map<String, Pair> links;
    /**
     * 父实体名 -> (外键列, 类型)
     */
    private final Map<String, Pair> associations;
    /**
     * 分支子实体名 -> (鉴别列, 鉴别值)
     */
    private final Map<String, SubClasses> subclasses;
    /**
     * 多对一关系：属性 -> 引用的实体名
     */
    private final Map<String, String> inverses;
    /**
     * 多对一关系：属性 -> (引用实体的主键列, 类型)
     */
    private final Map<String, Pair> inverseid;
    /**
     * 加密保存的敏感属性
     */
    private final Set<String> sensitiveColumns;

    public MetaData(JSONObject definition) {
        // getString throws if entityName is missing, so every definition must name its entity; the
        // other scalar keys fall back to defaults.
        this.entityName = definition.getString("entityName");
        // With no tableName key the table takes the entity name, e.g. an entity named t_user with
        // no tableName maps to table t_user.
        this.tableName = definition.optString("tableName", entityName);
        this.idColName = definition.optString("idColName", "id");
        this.idType = definition.optEnum(ColumnTypeEnum.class, "idType", ColumnTypeEnum.COL_STRING);
        this.idGenerator = definition.optEnum(IDTypeEnum.class, "idGenerator", IDTypeEnum.ID_GUID);
        this.sequence = definition.optString("sequence", null);
        this.verName = definition.optString("verName", null);
        // Read after verName is set, so a missing verColName falls back to the version property
        // name, or to null when there is no version.
        this.verColName = definition.optString("verColName", verName);
        this.verType = definition.optEnum(ColumnTypeEnum.class, "verType", ColumnTypeEnum.COL_INTEGER);
        this.columns = parse(definition, "columns", MetaData::parsePair);
        this.links = parse(definition, "links", MetaData::parsePair);
        this.associations = parse(definition, "associations", MetaData::parsePair);
        // Unlike column pairs, subclass entries need both col and type as strings; a missing one
        // makes getString throw.
        this.subclasses = parse(definition, "subclasses", item -> {
            JSONObject json = (JSONObject) item;
            return new SubClasses(json.getString("col"), json.getString("type"));
        });
        // Many-to-one references are plain entity names, so each value is only converted with
        // toString.
        this.inverses = parse(definition, "inverses", Object::toString);
        this.inverseid = parse(definition, "inverseid", MetaData::parsePair);
        this.sensitiveColumns = new HashSet<>();
        // An absent key leaves the set empty; a present key that is not an array makes
        // getJSONArray throw.
        if (definition.has("sensitiveColumns")) {
            definition.getJSONArray("sensitiveColumns").forEach(item -> sensitiveColumns.add(item.toString()));
        }
    }

    /**
     * Scalars are shared as they are; each map and the set are new containers holding the source's
     * entries, so the Pair and SubClasses objects stay shared, and Pair's fields are public and
     * mutable.
     */
    private MetaData(MetaData source) {
        this.entityName = source.entityName;
        this.tableName = source.tableName;
        this.idColName = source.idColName;
        this.idType = source.idType;
        this.idGenerator = source.idGenerator;
        this.sequence = source.sequence;
        this.verName = source.verName;
        this.verColName = source.verColName;
        this.verType = source.verType;
        this.columns = new HashMap<>(source.columns);
        this.links = new HashMap<>(source.links);
        this.associations = new HashMap<>(source.associations);
        this.subclasses = new HashMap<>(source.subclasses);
        this.inverses = new HashMap<>(source.inverses);
        this.inverseid = new HashMap<>(source.inverseid);
        this.sensitiveColumns = new HashSet<>(source.sensitiveColumns);
    }

    /**
     * A missing section, or one that is not a JSON object, yields an empty map rather than null,
     * so callers can iterate without checks; each property name maps to the parser's result for
     * its value.
     */
    private static <T> Map<String, T> parse(JSONObject definition, String key, Function<Object, T> parser) {
        Map<String, T> result = new HashMap<>();
        JSONObject items = definition.optJSONObject(key);
        if (items != null) {
            items.keySet().forEach(name -> result.put(name, parser.apply(items.get(name))));
        }
        return result;
    }

    private static Pair parsePair(Object item) {
        JSONObject json = (JSONObject) item;
        // col is required and type defaults to COL_STRING, e.g. {col: name} gives Pair(name,
        // COL_STRING).
        return new Pair(json.getString("col"), json.optEnum(ColumnTypeEnum.class, "type", ColumnTypeEnum.COL_STRING));
    }

    public MetaData copy() {
        return new MetaData(this);
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getIdColName() {
        return idColName;
    }

    public ColumnTypeEnum getIdType() {
        return idType;
    }

    public IDTypeEnum getIdGenerator() {
        return idGenerator;
    }

    public String getSequence() {
        return sequence;
    }

    public String getVerName() {
        return verName;
    }

    public String getVerColName() {
        return verColName;
    }

    public ColumnTypeEnum getVerType() {
        return verType;
    }

    /**
     * Returns the live map, so edits through it change this model; work on a copy to keep the
     * source intact.
     */
    public Map<String, Pair> getColumns() {
        return columns;
    }

    public Map<String, Pair> getLinks() {
        return links;
    }

    public Map<String, Pair> getAssociations() {
        return associations;
    }

    public Map<String, SubClasses> getSubclasses() {
        return subclasses;
    }

    public boolean hasSubclasses() {
        return !subclasses.isEmpty();
    }

    public Map<String, String> getInverses() {
        return inverses;
    }

    public boolean hasInverses() {
        return !inverses.isEmpty();
    }

    public Map<String, Pair> getInverseid() {
        return inverseid;
    }

    public boolean hasInverseIds() {
        return !inverseid.isEmpty();
    }

    public Set<String> getSensitiveColumns() {
        return sensitiveColumns;
    }
}
