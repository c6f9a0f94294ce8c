/*
 * Turns entity names into table SQL using metadata from MetaDataService and runs it through
 * SqlAction, either on the data source the caller names or, when that name is null, on the one
 * currently active. Saves decide for each JSON row whether to insert or update. They then recurse
 * into linked children, subclass tables and inverse references, handing the parent id down for
 * foreign keys. Value literals follow the active database type, so save SQL is built inside
 * DynamicDataSource.withDataSource. ClickHouse saves go to ClickhouseService, SQL Server bulk
 * loads use a bulk copy, and the remote methods forward operations to another service through
 * Feign clients.
 */
package com.af.v4.system.common.jpa.service;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Tuple;
import cn.hutool.core.util.StrUtil;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.jpa.IConditionProxy;
import com.af.v4.system.common.core.proxy.jpa.IEntityServiceProxy;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.config.AfDataSourceConfig;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;
import com.af.v4.system.common.jpa.enums.IDTypeEnum;
import com.af.v4.system.common.jpa.enums.TableShardingStrategyEnum;
import com.af.v4.system.common.jpa.sensitive.SensitiveDataInterceptor;
import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.types.MetaData;
import com.af.v4.system.common.jpa.types.Pair;
import com.af.v4.system.common.jpa.types.SubClasses;
import com.af.v4.system.common.jpa.utils.Condition;
import com.af.v4.system.common.jpa.utils.QueryParams;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.drinkjava2.jdialects.Dialect;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 持久服务代理
 *
 */
@Primary
@Service
@Transactional(rollbackFor = Exception.class)
public class EntityService implements IEntityServiceProxy
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityService.class);
    /**
     * Supplies the session whose JDBC connection rawJdbcUpdate and sqlserverBulkInsert use
     * directly, bypassing SqlAction.
     */
    private final SessionPool sessionPool;
    private final SqlAction sqlAction;
    /**
     * Builds a Feign client per service name for the remote methods at the end of the class.
     */
    private final DynamicFeignClientFactory<RemoteEntityService> dynamicFeignClientFactory;
    /**
     * Receives whole batches in the save methods when the active database type is ClickHouse,
     * instead of the SQL path.
     */
    private final ClickhouseService clickhouseService;
    private final MetaDataService metaDataService;
    /**
     * Called on each row in the batch partialSave before any SQL is built from that row.
     */
    private final SensitiveDataInterceptor sensitiveDataInterceptor;
    /**
     * Holds only positive answers from hasTable, keyed by the normalized table name alone, so the
     * same name on two data sources shares one entry. A missing table is looked up again next time
     * because misses are never stored.
     */
    private final Cache<@NonNull String, Boolean> tableTagCache;

    /**
     * All collaborators are injected by Spring through this constructor and kept in final fields.
     */
    public EntityService(SessionPool sessionPool,
                         SqlAction sqlAction,
                         DynamicFeignClientFactory<RemoteEntityService> dynamicFeignClientFactory,
                         ClickhouseService clickhouseService,
                         MetaDataService metaDataService,
                         SensitiveDataInterceptor sensitiveDataInterceptor)
    {
        this.sessionPool = sessionPool;
        this.sqlAction = sqlAction;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        this.clickhouseService = clickhouseService;
        this.metaDataService = metaDataService;
        this.sensitiveDataInterceptor = sensitiveDataInterceptor;
        // 表是否存在的缓存，最多保存100个表名
        this.tableTagCache = Caffeine.newBuilder().maximumSize(100).build();
    }

    /**
     * 获取带分表后缀的表名
     * @param baseTableName 基础表名
     * @param shardingStrategy 分表策略
     * @return 带分表后缀的表名
     */
    private String getTableNameWithSharding(String baseTableName, String shardingStrategy) {
        // A blank strategy means no sharding and returns the base name unchanged, as does a
        // strategy that resolves to NONE.
        if (StrUtil.isBlank(shardingStrategy)) {
            return baseTableName;
        }

        // The strategy string is resolved through TableShardingStrategyEnum.fromFormat, and its
        // format pattern is applied to the current date. The suffix therefore moves with the
        // clock, and two calls on either side of a period boundary produce different table names.
        TableShardingStrategyEnum strategy = TableShardingStrategyEnum.fromFormat(shardingStrategy);
        if (strategy == TableShardingStrategyEnum.NONE) {
            return baseTableName;
        }

        // The name is the base, an underscore and the formatted current time; for a base of t_log
        // and a pattern of yyyyMM the result is t_log_ followed by six digits.
        String suffix = DateUtil.format(new Date(), strategy.getFormat());
        return baseTableName + "_" + suffix;
    }

    /**
     * 创建条件对象
     */
    public static IConditionProxy getCondition()
    {
        // Returns a new, empty condition on each call; callers chain eq and and on it and pass it
        // to getByCondition, which reads both its SQL text and its bound parameters.
        return Condition.build();
    }

    /**
     * @param entityName 实体名称
     * @return 实体名称存不存在
     */
    public boolean hasEntity(String entityName)
    {
        // Existence is inferred from the metadata lookup: any exception from getMetaMapItemByKey,
        // whatever its cause, is taken to mean the entity is unknown.
        try
        {
            metaDataService.getMetaMapItemByKey(entityName);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * 是否存在该表，支持分表功能
     * @param tableName 表名
     * @param shardingStrategy 分表策略，用于检查分表是否存在
     * @return 是否存在该表
     */
    public boolean hasTable(String tableName, String shardingStrategy)
    {
        // Null or blank names return false before the cache or the database is touched.
        if (tableName == null || tableName.isBlank()) {
            return false;
        }

        // 如果指定了分表策略，检查对应的分表是否存在
        if (shardingStrategy != null) {
            // With a non-null strategy the check targets the shard for the current period, not the
            // base table; a blank strategy leaves the name as given.
            tableName = getTableNameWithSharding(tableName, shardingStrategy);
        }

        // Names are normalized per dialect, so t_user and T_USER share one cache entry on Oracle
        // and match the case the catalog stores. The mapping function returns null for a missing
        // table, which Caffeine does not store, and Boolean.TRUE.equals turns that null into
        // false.
        String key = normalizeTableName(tableName);
        // 只缓存存在的表，不存在的表（如尚未建立的分表）下次重新查询
        return Boolean.TRUE.equals(tableTagCache.get(key, k -> queryDatabaseForTable(k) ? true : null));
    }

    /**
     * 是否存在该表
     * @param tableName 表名
     * @return 是否存在该表
     */
    public boolean hasTable(String tableName)
    {
        // Checks the name exactly as given, with no shard suffix.
        return hasTable(tableName, null);
    }

    /**
     * 根据字段值获取一条数据
     *
     * @param columns    选择的列
     * @param entityName 实体名称
     * @param id         ID字段的值
     * @return 查询结果第一条
     */
    public JSONObject getById(String columns, String entityName, Object id, String dataSourceName) {
        // The id is bound as the named parameter :id rather than inlined. Only the first row is
        // returned, and null comes back when nothing matches.
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        String sql = "SELECT " + columns + " FROM " + map.getTableName() + " WHERE " + map.getIdColName() + " = :id";
        JSONArray result = sqlAction.query("EntityService@getById", sql, new QueryParams.Builder()
                .dataSource(dataSourceName)
                .addParameter("id", id)
                .build());
        if (result.isEmpty()) {
            return null;
        }
        return result.getJSONObject(0);
    }

    /**
     * 根据字段值获取一条数据
     *
     * @param columns    选择的列
     * @param entityName 实体名称
     * @param id         ID字段的值
     * @return 查询结果第一条
     */
    public JSONObject getById(String columns, String entityName, Object id)
    {
        // A null data source name leaves the choice to whichever data source is current when
        // SqlAction runs the query.
        return getById(columns, entityName, id, null);
    }

    /**
     * 根据主键ID查询一条数据
     *
     * @param entityName 实体名称
     * @param id         主键ID
     * @return 查询结果第一条
     */
    public JSONObject getById(String entityName, Object id)
    {
        // The id passes through String.valueOf, so a numeric id is bound as text and a null id
        // becomes the four-character string null rather than SQL NULL.
        return getById("*", entityName, String.valueOf(id));
    }

    /**
     * 根据条件查询数据列表
     *
     * @param columns    查询列
     * @param entityName 实体名
     * @param condition  约束条件
     * @param order      排序条件
     * @return 结果集
     */
    public JSONArray getByCondition(String columns, String entityName, IConditionProxy condition, String order, String dataSourceName)
    {
        // The WHERE text comes from condition.getValue() and the bound values from the condition's
        // own QueryParams builder, to which only the data source is added. A non-null order is
        // appended as given after ORDER BY.
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        String sql = "SELECT " + columns + " FROM " + map.getTableName() + " WHERE " + condition.getValue();
        if (order != null)
            sql += " ORDER BY " + order;
        return sqlAction.query("EntityService@getByCondition", sql, condition.getQueryParamsBuilder().dataSource(dataSourceName).build());
    }

    /**
     * 根据条件查询数据列表
     *
     * @param columns    查询列
     * @param entityName 实体名
     * @param condition  约束条件
     * @param order      排序条件
     * @return 结果集
     */
    public JSONArray getByCondition(String columns, String entityName, IConditionProxy condition, String order)
    {
        return getByCondition(columns, entityName, condition, order, null);
    }

    /**
     * 根据条件查询数据列表，无排序
     *
     * @param columns    查询列
     * @param entityName 实体名称
     * @param condition  约束条件
     * @return 结果集
     */
    public JSONArray getByCondition(String columns, String entityName, IConditionProxy condition)
    {
        return getByCondition(columns, entityName, condition, null);
    }

    /**
     * 根据条件查询数据列表,表字段为“*”
     *
     * @param entityName 实体名称
     * @param condition  条件
     * @return 查询结果集
     */
    public JSONArray getByCondition(String entityName, IConditionProxy condition)
    {
        // Selects every column with no ordering.
        return getByCondition("*", entityName, condition, null);
    }

    /**
     * 根据条件查询数据,表字段为“*”
     *
     * @param entityName 实体名称
     * @param condition  条件
     * @param order      排序条件
     * @return 查询结果集
     */
    public JSONArray getByCondition(String entityName, IConditionProxy condition, String order)
    {
        return getByCondition("*", entityName, condition, order);
    }

    /**
     * 删除
     *
     * @param entityName 实体名称
     * @param id         ID的值
     * @return 影响的行数
     */
    public Integer delete(String entityName, Object id, String dataSourceName)
    {
        // The id literal is quoted inside withDataSource so that quoting runs while the target
        // data source is active, the same way the save path builds its literals. The result is the
        // affected-row count from SqlAction.exec.
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        String sql = "DELETE FROM " + map.getTableName() + " WHERE " + map.getIdColName() + " = "
                + DynamicDataSource.withDataSource(dataSourceName, () -> CommonTools.quote(id));
        return sqlAction.exec("EntityService@Delete", sql, dataSourceName);
    }

    /**
     * 删除
     *
     * @param entityName 实体名称
     * @param id         ID的值
     * @return 影响的行数
     */
    public Integer delete(String entityName, Object id)
    {
       return delete(entityName, id, null);
    }

    /**
     * 根据Id批量删除
     *
     * @param entityName 实体名称
     * @param ids        ID集合
     * @return 影响的行数
     */
    public Integer deleteAllByIds(String entityName, JSONArray ids, String dataSourceName)
    {
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        // CommonTools.union produces the text placed inside IN ( ... ), built while the target
        // data source is active; the cast takes the supplier's result as a String.
        String idStr = (String) DynamicDataSource.withDataSource(dataSourceName, () -> CommonTools.union(ids));
        String sql = "DELETE FROM " + map.getTableName() + " WHERE " + map.getIdColName() + " IN (" + idStr + " )";
        return sqlAction.exec("EntityService@deleteAllByIds", sql, dataSourceName);
    }

    /**
     * 根据Id批量删除
     *
     * @param entityName 实体名称
     * @param ids        ID集合
     * @return 影响的行数
     */
    public Integer deleteAllByIds(String entityName, JSONArray ids)
    {
        return deleteAllByIds(entityName, ids, null);
    }

    /**
     * 根据Id批量查询
     *
     * @param columns    查询列
     * @param entityName 实体名称
     * @param ids        ID集合
     * @return 查询结果集
     */
    public JSONArray findAllByIds(String columns, String entityName, JSONArray ids, String dataSourceName)
    {
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        String idStr = (String) DynamicDataSource.withDataSource(dataSourceName, () -> CommonTools.union(ids));
        // Uses the same id-list construction as deleteAllByIds, but inlines the list into a
        // SELECT; the query carries no bound parameters, only the data source name.
        String sql = "SELECT " + columns + " FROM " + map.getTableName() + " WHERE " + map.getIdColName() + " IN (" + idStr + " )";
        return sqlAction.query("EntityService@findAllByIds", sql, new QueryParams.Builder().dataSource(dataSourceName).build());
    }

    /**
     * 根据Id批量查询
     *
     * @param columns    查询列
     * @param entityName 实体名称
     * @param ids        ID集合
     * @return 查询结果集
     */
    public JSONArray findAllByIds(String columns, String entityName, JSONArray ids)
    {
        return findAllByIds(columns, entityName, ids, null);
    }

    /**
     * 根据Id批量查询
     *
     * @param entityName 实体名称
     * @param ids        ID集合
     * @return 查询结果集
     */
    public JSONArray findAllByIds(String entityName, JSONArray ids)
    {
        return findAllByIds("*", entityName, ids);
    }

    /**
     * 获取数量
     *
     * @param entityName 实体名称
     * @return 结果集条数
     */
    public Long getCount(String entityName, String dataSourceName)
    {
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        // The count column is aliased count so it can be read back by that key; an empty result
        // falls back to 0L.
        String sql = "SELECT COUNT(0) count FROM " + map.getTableName();
        JSONArray result = sqlAction.query("EntityService@getCount", sql, new QueryParams.Builder().dataSource(dataSourceName).build());
        return (!result.isEmpty()) ? result.getJSONObject(0).getLong("count") : 0L;
    }

    /**
     * 获取数量
     *
     * @param entityName 实体名称
     * @return 结果集条数
     */
    public Long getCount(String entityName)
    {
        return getCount(entityName, null);
    }

    /**
     * 获取全部数据
     *
     * @param columns    查询列
     * @param entityName 实体名称
     * @return 查询结果集
     */
    public JSONArray findAll(String columns, String entityName, String dataSourceName)
    {
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        // Has no WHERE or ORDER BY, so every row of the mapped table is returned.
        String sql = "SELECT " + columns + " FROM " + map.getTableName();
        return sqlAction.query("EntityService@findAll", sql, new QueryParams.Builder().dataSource(dataSourceName).build());
    }

    /**
     * 获取全部数据
     *
     * @param columns    查询列
     * @param entityName 实体名称
     * @return 查询结果集
     */
    public JSONArray findAll(String columns, String entityName)
    {
        return findAll(columns, entityName, null);
    }

    /**
     * 获取全部数据
     *
     * @param entityName 实体名称
     * @return 查询结果集
     */
    public JSONArray findAll(String entityName)
    {
        return findAll("*", entityName);
    }

    /**
     * 更新根据对象的键值
     *
     * @param entityName 实体名称
     * @param row        数据行
     * @param keyArray   键值key的数组
     * @param isCover    覆盖格式
     * @return entity数据
     */
    @SuppressWarnings("unchecked")
    public JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray, Boolean isCover, String dataSourceName)
    {
        // Builds one equality per listed key, taking each value from row. For keys [code, org] the
        // condition is code equal to row.code and org equal to row.org. Under org.json, a key
        // absent from row makes row.get throw.
        Condition condition = Condition.build();
        int keyArrayLength = keyArray.length();
        for (int i = 0; i < keyArrayLength; i++)
        {
            String keyName = keyArray.getString(i);
            condition = condition.eq(keyName, row.get(keyName));
            // and() is only called between keys, never after the last one, so the condition does
            // not end with a dangling AND.
            if (i < keyArrayLength - 1)
            {
                condition.and();
            }
        }
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        String idName = map.getIdColName();
        // Only the id column is fetched, and the number of matches picks the path. One match
        // reuses that id, or fails when isCover is false. More than one match is an error. No
        // match clears any id in row so the save inserts.
        JSONArray entityDataList = getByCondition(idName, entityName, condition, null, dataSourceName);
        int entityDataLength = entityDataList.length();
        if (entityDataLength == 1)
        {
            if (isCover)
            {
                // Copying the found id into row sends the later save down the update branch for
                // that record.
                row.put(idName, entityDataList.getJSONObject(0).get(idName));
            }
            else
            {
                throw new ServiceException("实体[" + entityName + "]对应的数据已存在", 400);
            }
        }
        else if (entityDataLength > 1)
        {
            throw new ServiceException("实体[" + entityName + "]对应的数据条数有误，预期：1，实际：" + entityDataLength, 400);
        }
        else
        {
            // Removing the id forces the insert branch in the batch partialSave, which checks for
            // a missing or NULL id first.
            row.remove(idName);
        }
        // The result is the single-element id object produced by partialSave, not the full row.
        return partialSave(entityName, row, dataSourceName);
    }

    /**
     * 更新根据对象的键值
     *
     * @param entityName 实体名称
     * @param row        数据行
     * @param keyArray   键值key的数组
     * @param isCover    覆盖格式
     * @return entity数据
     */
    @SuppressWarnings("unchecked")
    public JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray, Boolean isCover)
    {
        return saveByKey(entityName, row, keyArray, isCover, null);
    }

    /**
     * 更新根据对象的键值
     *
     * @param entityName 实体名称
     * @param row        数据行
     * @param keyArray   键值key的数组
     * @return Save对象
     */
    @SuppressWarnings("unchecked")
    public JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray)
    {
        // Defaults isCover to true, so an existing match is overwritten rather than rejected.
        return saveByKey(entityName, row, keyArray, true);
    }

    /**
     * 表的覆盖格式保存
     *
     * @param entityName  实体名称
     * @param rowArray    数据列表
     * @param foreignName 外键名称
     * @param foreignId   外键id
     * @return 覆盖格式保存返回
     */
    @SuppressWarnings("unchecked")
    public JSONArray overrideSave(String entityName, JSONArray rowArray, String foreignName, Object foreignId, String dataSourceName)
    {
        // 先删除子集所有匹配的数据
        sqlAction.exec("EntityService@doDelete", "DELETE FROM " + metaDataService.getMetaMapItemByKey(entityName).getTableName()
                + " WHERE " + foreignName + " = " + DynamicDataSource.withDataSource(dataSourceName, () -> CommonTools.quote(foreignId)), dataSourceName);
        // 将数据插入到数据库
        return partialSave(entityName, rowArray, dataSourceName);
    }

    /**
     * 表的覆盖格式保存
     *
     * @param entityName  实体名称
     * @param rowArray    数据列表
     * @param foreignName 外键名称
     * @param foreignId   外键id
     * @return 覆盖格式保存返回
     */
    @SuppressWarnings("unchecked")
    public JSONArray overrideSave(String entityName, JSONArray rowArray, String foreignName, Object foreignId)
    {
        // Deletes every row whose foreignName column equals foreignId, then saves rowArray through
        // partialSave. The class is @Transactional with rollbackFor Exception, so when this is
        // called through the Spring proxy, a failure during the save also undoes the delete.
        return overrideSave(entityName, rowArray, foreignName, foreignId, null);
    }

    /**
     * 获取表的主键ID名称
     *
     * @param entityName 实体名称
     * @return id名称
     */
    public String getTablePrimaryKey(String entityName)
    {
        // Reads the id column name straight from the entity's metadata; an unknown entity fails in
        // the lookup.
        return metaDataService.getMetaMapItemByKey(entityName).getIdColName();
    }

    /**
     * 根据实体保存一条记录
     *
     * @param entityName 实体名称
     * @param row        需保存的数据
     * @return 保存后的实体数据
     */
    public JSONObject partialSave(String entityName, JSONObject row, String dataSourceName)
    {
        // Wraps the row in a one-element array, delegates to the batch save and returns its first
        // element, which holds only the id column.
        return partialSave(entityName, new JSONArray().put(row), dataSourceName).getJSONObject(0);
    }

    /**
     * 根据实体保存一条记录
     *
     * @param entityName 实体名称
     * @param row        需保存的数据
     * @return 保存后的实体数据
     */
    public JSONObject partialSave(String entityName, JSONObject row)
    {
        return partialSave(entityName, row, null);
    }

    /**
     * 保存一批记录
     *
     * @param entityName 实体名称
     * @param rowArray   需保存的数据列表
     * @return 返回保存后的数据列表
     */
    public JSONArray partialSave(String entityName, JSONArray rowArray, String dataSourceName)
    {
        // The database type is read from whichever data source is current at this point, not from
        // dataSourceName, to choose between ClickHouse and the SQL path.
        DbType dbType = DynamicDataSource.getDbType();
        JSONArray result;
        if (dbType == DbType.clickhouse)
        {
            // ClickHouse rows go to ClickhouseService and no ids are collected, so the result is
            // an empty array.
            result = new JSONArray();
            clickhouseService.save(entityName, rowArray);
        }
        else
        {
            MetaData md;
            // An entity listed in the entity lift map is saved with the mapped entity's metadata.
            // That metadata is copied and then enhanced with this entity's details, so
            // enchanceMetaData works on the copy rather than on the item getMetaMapItemByKey
            // returned.
            if (MetaDataService.getEntityLiftMap().containsKey(entityName))
            {
                String pEntityName = MetaDataService.getEntityLiftValueByKey(entityName);
                md = metaDataService.getMetaMapItemByKey(pEntityName).copy();
                metaDataService.enchanceMetaData(md, entityName);
            }
            else
            {
                md = metaDataService.getMetaMapItemByKey(entityName);
            }
            // Top-level rows have no parent id or parent entity, and isAlwaysSave is false, so
            // each row's own id decides between insert and update.
            List<Serializable> ids = partialSave(rowArray, md, null, null, dataSourceName, false);
            result = new JSONArray(ids.size());
            // Each saved id is returned as a string under the id column's name, in input order;
            // ids 7 and 8 with id column id yield [{id:'7'},{id:'8'}].
            ids.forEach(item -> {
                JSONObject obj = new JSONObject();
                obj.put(md.getIdColName(), item.toString());
                result.put(obj);
            });
        }
        return result;
    }

    /**
     * 保存一批记录
     *
     * @param entityName 实体名称
     * @param rowArray   需保存的数据列表
     * @return 返回保存后的数据列表
     */
    public JSONArray partialSave(String entityName, JSONArray rowArray)
    {
        return partialSave(entityName, rowArray, null);
    }

    /**
     * 以json格式保存数据，含父实体信息，含子集信息
     *
     * @param row           实体数据
     * @param md            元模型数据
     * @param pIdValue      父实体的id值
     * @param pEntityName   父实体的名称
     * @param dataSourceName 指定的数据源
     */
    private void partialSave(JSONObject row, MetaData md, Object pIdValue, String pEntityName, String dataSourceName)
    {
        // Single-row form used for nested child and inverse saves; the returned id list is
        // discarded.
        JSONArray array = new JSONArray(1);
        array.put(row);
        partialSave(array, md, pIdValue, pEntityName, dataSourceName, false);
    }

    /**
     * 批量以json格式保存数据，含父实体信息，含子集信息
     *
     * @param rowArray      实体数据行列表
     * @param md            元模型数据
     * @param pIdValue      父实体的id值
     * @param pEntityName   父实体的名称
     * @param dataSourceName 指定的数据源
     * @param isAlwaysSave 是否必须更新
     */
    private List<Serializable> partialSave(JSONArray rowArray, MetaData md, Object pIdValue, String pEntityName, String dataSourceName, Boolean isAlwaysSave)
    {
        // Ids are collected in the order the rows are processed and are filled in inside the
        // withDataSource callback below.
        List<Serializable> result = new ArrayList<>(rowArray.length());
        String entityName = md.getEntityName();
        // 在执行SQL的数据源上拼接SQL，值按该库的方式转义
        DynamicDataSource.withDataSource(dataSourceName, () -> rowArray.forEach(item -> {
            // Each element must be a JSONObject; any other element type fails the cast.
            JSONObject row = (JSONObject) item;
            Object idValue = null;
            String idName = md.getIdColName();
            ColumnTypeEnum idType = md.getIdType();
            // A missing id key and an explicit JSONObject.NULL are treated alike below as having
            // no id.
            if (row.has(idName))
            {
                idValue = row.get(idName);
            }
            // The interceptor runs before any SQL is built from row, so the columns written
            // reflect row as it stands after this call.
            if (sensitiveDataInterceptor != null)
            {
                sensitiveDataInterceptor.beforeSave(entityName, row, md);
            }
            Map<String, Pair> columns = md.getColumns();
            Map<String, Pair> links = md.getLinks();
            boolean isInsert = false;
            // 插入或修改主数据
            int affectedRows;
            // Inserts when isAlwaysSave is set or no id is present. With an id, entities with
            // generated ids are updated directly, while assigned-id entities are first checked
            // with hasRow to choose update or insert. For example, an assigned id A01 not yet in
            // the table takes the last branch and is inserted with that id.
            if (isAlwaysSave || idValue == null || idValue == JSONObject.NULL)
            {
                // isAlwaysSave is passed on so that doInsert also writes the id column taken from
                // row.
                affectedRows = doInsert(row, md, pIdValue, pEntityName, idName, idType, columns, dataSourceName, isAlwaysSave);
            }
            else if (md.getIdGenerator() != IDTypeEnum.ID_ASSIGNED)
            {
                affectedRows = doUpdate(row, md, pIdValue, pEntityName, idValue, idType, columns, dataSourceName);
            }
            else if (hasRow(md.getTableName(), md.getIdColName(), idValue, idType, dataSourceName))
            {
                affectedRows = doUpdate(row, md, pIdValue, pEntityName, idValue, idType, columns, dataSourceName);
            }
            else
            {
                isInsert = true;
                affectedRows = doInsert(row, md, pIdValue, pEntityName, idName, idType, columns, dataSourceName);
            }
            // Zero affected rows aborts the whole batch with an exception. doUpdate returns 0 when
            // it built no UPDATE and matched no subclass, or when the WHERE found no row, for
            // example after a version mismatch. The -1 it returns for a row with a single key
            // passes this check.
            if (affectedRows == 0)
            {
                throw new ServiceException("修改数据失败，返回的影响行数为:0", 400);
            }
            // The id is read again from row because doInsert writes generated GUID, sequence,
            // foreign or auto-increment ids back into it; this value becomes the parent id for
            // links.
            idValue = row.get(idName);
            // 若是手动指定主键且表中尚无该记录而执行了插入，则将主键id去除
            if (isInsert)
            {
                // The assigned id is removed from row only after being read, so the caller's row
                // no longer carries it while the returned list still does.
                row.remove(idName);
            }
            // 依次处理row中的关系
            Iterator<String> itr = row.keys();
            // Links are processed after the parent row is written, so children receive a parent id
            // that already exists in the table.
            while (itr.hasNext())
            {
                String attr = itr.next();
                // 若row中设置了关系属性，则以link关系来写入
                if (links.containsKey(attr) && row.has(attr))
                {
                    // The link's col names the child entity and is used as the metadata key for
                    // it.
                    String col = links.get(attr).col;
                    // 找到子模型
                    MetaData cmd = metaDataService.getMetaMapItemByKey(col);
                    // 若object为JSONObject.NULL，则说明不存在关系，或者清空该关系，若包含的是外键ID，
                    // 则需要删除这个子实体
                    if (row.isNull(attr))
                    {
                        // An explicit null clears the relation. Only when the link key equals its
                        // child entity name is a delete issued, using this row's id; otherwise the
                        // null is skipped.
                        if (col.equals(attr))
                        {
                            delete(cmd.getTableName(), row.get(idName));
                        }
                        continue;
                    }
                    // Non-null link values are saved as children of this row, with this entity as
                    // the parent so that foreign keys can be resolved.
                    doSave(row, idValue, attr, cmd, entityName, dataSourceName);
                }
            }
            // Ids are cast to Serializable; generated ids are strings, while assigned ones keep
            // the type they had in the JSON.
            result.add((Serializable) idValue);
        }));
        return result;
    }

    /**
     * 根据metaData对象执行保存
     *
     * @param row      数据
     * @param idValue  id值
     * @param attr     列名
     * @param cmd      子元模型数据
     * @param dataSourceName 指定的数据源
     */
    private void doSave(JSONObject row, Object idValue, String attr, MetaData cmd, String pEntityName, String dataSourceName)
    {
        // A JSONArray value saves each element as a separate child; any other value is cast to
        // JSONObject and saved as one child. Every child gets idValue as its parent id and
        // pEntityName as its parent entity.
        Object obj = row.get(attr);
        if (obj instanceof JSONArray rows)
        {
            // 获取集数据列表
            for (int i = 0; i < rows.length(); i++)
            {
                partialSave(rows.getJSONObject(i), cmd, idValue, pEntityName, dataSourceName);
            }
        }
        else
        {
            partialSave((JSONObject) obj, cmd, idValue, pEntityName, dataSourceName);
        }
    }

    /**
     * 判断表中是否存在数据
     *
     * @param tableName    表名
     * @param idColName    id字段名称
     * @param idValue      id值
     * @param idType       id类型
     * @param dataSourceName 指定的数据源
     * @return 是否存在数据
     */
    private boolean hasRow(String tableName, String idColName, Object idValue, ColumnTypeEnum idType, String dataSourceName)
    {
        // Checks for the id with select 1, inlining the id literal formatted for idType; any
        // returned row means the record exists.
        return !sqlAction.query("EntityService@hasRow","select 1 from " + tableName + " where " + idColName + "=" +
                        normalizeValue(idValue, idType),
                new QueryParams.Builder().dataSource(dataSourceName).build()).isEmpty();
    }

    /**
     * 执行修改操作
     *
     * @param row          实体数据
     * @param md           元模型数据
     * @param pIdValue     父实体的id值，一般为外键
     * @param pEntityName  父实体的名称
     * @param idValue      实体的id值，一般为主键
     * @param idType       实体的id数据类型
     * @param columns      列信息
     * @param dataSourceName 指定的数据源
     */
    @SuppressWarnings("unchecked")
    private int doUpdate(JSONObject row, MetaData md, Object pIdValue, String pEntityName, Object idValue, ColumnTypeEnum idType, Map<String, Pair> columns, String dataSourceName)
    {
        // 判断是否update父类属性
        if (row.keySet().size() == 1)
        {
            // A row with exactly one key, typically just the id, has nothing to update. -1 is
            // returned without running SQL or visiting subclasses and inverses.
            return -1;
        }
        // 若需添加乐观锁标记，则获取当前最新版本，在默认情况下，由于为单事务行为，
        // 不需要使用版本号作为修改的条件，因为单DML级别的未提交数据不可见
        Object verValue = null;
        // The version read from row is used twice: normalizeVer derives the new value for SET, and
        // the old value is matched in the WHERE clause.
        String verName = md.getVerName();
        if (verName != null && row.has(verName))
        {
            verValue = row.get(verName);
        }
        StringBuilder sb = new StringBuilder();
        String foreignkey = null;
        // 外键值由父实体id决定，不取row中的值
        if (pEntityName != null)
        {
            // The foreign key comes from the association keyed by the parent entity name and its
            // value from pIdValue, overriding any value for that column in row.
            Map<String, Pair> associations = md.getAssociations();
            if (associations != null)
            {
                if (associations.containsKey(pEntityName))
                {
                    Pair pair = associations.get(pEntityName);
                    foreignkey = pair.col;
                    // Each fragment starts with a space and ends with a comma and space. The
                    // leading space separates the first fragment from SET, and the trailing two
                    // characters are cut off before the statement is finished.
                    sb.append(" ").append(foreignkey).append("=").append(normalizeValue(pIdValue, pair.type)).append(", ");
                }
            }
        }
        // 针对乐观锁字段，使用数据库默认递增或更新更新值
        if (verName != null)
        {
            ColumnTypeEnum verType = md.getVerType();
            // The version is set whenever the entity has one, even if row lacks it: a time version
            // gets the current time and a numeric one starts at 1.
            sb.append(" ").append(verName).append("=").append(normalizeVer(verValue, verType)).append(", ");
        }
        // 拼接update数据行
        Iterator<String> itr = row.keys();
        while (itr.hasNext())
        {
            String attr = itr.next();
            // Keys that are not mapped columns, the foreign key column and the version name are
            // skipped, so they cannot override the values set above.
            if (!columns.containsKey(attr) || attr.equals(foreignkey) || attr.equals(verName))
            {
                continue;
            }
            Pair pair = columns.get(attr);
            // JSON null becomes SQL null; other values are formatted by their column type.
            sb.append(" ").append(pair.col).append("=")
                    .append(row.isNull(attr) ? "null, "
                            : normalizeValue(row.get(attr), pair.type) + ", ");
        }
        Integer affectedRow = null;
        // With no SET fragments no UPDATE runs and affectedRow stays null.
        if (!sb.isEmpty())
        {
            // For example, the fragment " name='a', " becomes "UPDATE t_user SET name='a' WHERE id
            // = 5", with " AND ver = 3" added when the entity has a version.
            sb.delete(sb.length() - 2, sb.length());
            sb.insert(0, "UPDATE " + md.getTableName() + " SET");
            sb.append(" WHERE ").append(md.getIdColName()).append(" = ")
                    .append(normalizeValue(idValue, idType));
            // Optimistic locking: the old version value must still match, so a concurrent change
            // leaves zero rows updated.
            if (md.getVerName() != null)
            {
                ColumnTypeEnum verType = md.getVerType();
                sb.append(" AND ").append(md.getVerColName()).append(" = ")
                        .append(normalizeValue(verValue, verType));
            }
            affectedRow = sqlAction.exec("EntityService@doUpdate", sb.toString(), dataSourceName);
        }
        // Subclass tables share the parent's id, and the first subclass whose type list contains
        // the row's discriminator value is updated.
        if (md.hasSubclasses())
        {
            Map<String, SubClasses> subclasses = md.getSubclasses();
            for (String sentity : subclasses.keySet())
            {
                // 若row中不存在此关键字，说明该实体没有子实体
                SubClasses p = subclasses.get(sentity);
                // A null discriminator value ends the search over all remaining subclasses, not
                // just this one.
                if (row.isNull(p.col()))
                {
                    break;
                }
                // 判断row中多项条件对应的分支实体是否匹配
                String dv = row.getString(p.col());
                String pTypeStr = p.type();
                // The type string may list several values separated by commas. For type A,B and
                // value B the test for ,B matches; for value C nothing matches and the next
                // subclass is tried.
                if (!pTypeStr.equals(dv) && !pTypeStr.contains(dv + ",") && !pTypeStr.contains("," + dv))
                {
                    continue;
                }
                // 修改row中分支实体对应的属性
                StringBuilder buf = new StringBuilder();
                MetaData smd = metaDataService.getMetaMapItemByKey(sentity);
                String keyAttr = smd.getIdColName();
                Map<String, Pair> attrs = smd.getColumns();
                for (String attr : attrs.keySet())
                {
                    // The subclass id column is never updated, and only attributes present in row
                    // are written.
                    if (attr.equals(keyAttr) || !row.has(attr))
                    {
                        continue;
                    }
                    Pair a = attrs.get(attr);
                    buf.append(a.col).append("=")
                            .append(normalizeValue(row.isNull(attr) ? null : row.get(attr), a.type))
                            .append(", ");
                }
                if (!buf.isEmpty())
                {
                    buf.delete(buf.length() - 2, buf.length());
                    buf.insert(0, "UPDATE " + smd.getTableName() + " SET ");
                    buf.append(" WHERE ").append(smd.getIdColName()).append(" = ")
                            .append(normalizeValue(idValue, idType));
                    sqlAction.exec("EntityService@doUpdate-child", buf.toString(), dataSourceName);
                }
                // A matched subclass counts as one affected row when the parent had nothing to
                // update, so the caller does not treat it as a failure.
                if (affectedRow == null)
                {
                    affectedRow = 1;
                }
                // 根据分支实体处理分支实体信息
                Map<String, Pair> links = smd.getLinks();
                Map<String, Pair> pLinks = md.getLinks();
                Iterator<String> itrLink = row.keys();
                while (itrLink.hasNext())
                {
                    String attr = itrLink.next();
                    // Links already declared on the parent are skipped because partialSave handles
                    // them after this method returns.
                    if (pLinks.containsKey(attr) || !links.containsKey(attr) || !row.has(attr))
                    {
                        continue;
                    }
                    String col = links.get(attr).col;
                    // 找到子模型
                    MetaData cmd = metaDataService.getMetaMapItemByKey(col);
                    // 若object为JSONObject.NULL，
                    // 则说明不存在关系，或者清空该关系，若包含的是外键ID，
                    // 则需要删除这个子实体
                    if (row.isNull(attr))
                    {
                        if (col.equals(attr))
                        {
                            // Clearing a link whose key equals the child entity name deletes by
                            // this record's id.
                            delete(cmd.getTableName(), idValue);
                        }
                        continue;
                    }
                    doSave(row, idValue, attr, cmd, smd.getEntityName(), dataSourceName);
                }
                // Only the first matching subclass is processed.
                break;
            }
        }
        // Inverse references are saved even when no UPDATE ran.
        handleInverses(row, md, dataSourceName);
        // A null count becomes 0, which the caller turns into an exception.
        return affectedRow == null? 0 : affectedRow;
    }

    /**
     * 处理反向关联
     *
     * @param row  数据行
     * @param md   模型
     * @param dataSourceName 指定的数据源
     */
    private void handleInverses(JSONObject row, MetaData md, String dataSourceName)
    {
        // Each inverse key whose value is a non-null JSON object is saved as an independent root
        // record of the mapped entity, with no parent id. Scalar values are not saved here;
        // doInsert writes them as a column.
        Map<String, String> inverses = md.getInverses();
        for (String inverse : inverses.keySet())
        {
            if (row.isNull(inverse))
            {
                continue;
            }
            Object arow = row.get(inverse);
            if (arow instanceof JSONObject json)
            {
                MetaData amd = metaDataService.getMetaMapItemByKey(inverses
                        .get(inverse));
                partialSave(json, amd, null, null, dataSourceName);
            }
        }
    }

    /**
     * 将数据保存到表中
     *
     * @param row          数据行
     * @param md           元数据模型
     * @param pIdValue     父表的ID字段
     * @param pEntityName  父实体的名称
     * @param idColName    主键ID的名称
     * @param idType       主键的类型
     * @param columns      列信息
     * @param dataSourceName 指定的数据源
     */
    @SuppressWarnings("unchecked")
    private int doInsert(JSONObject row, MetaData md, Object pIdValue, String pEntityName,
                         String idColName, ColumnTypeEnum idType, Map<String, Pair> columns, String dataSourceName, Boolean isAlwaysSave)
    {
        // 若需添加乐观锁标记，则获取当前最新版本，在默认情况下，
        // 由于为单事务行为，不需要使用版本号作为修改的条件，
        // 因为单DML级别的未提交数据不可见
        Object verValue = null;
        // Uses the same version handling as doUpdate: the new version is derived from the value in
        // row, or from the current time.
        String verName = md.getVerName();
        if (verName != null && row.has(verName))
        {
            verValue = row.get(verName);
        }
        String idName = md.getIdColName();
        StringBuilder sbCols = new StringBuilder();
        StringBuilder sbValues = new StringBuilder();
        String foreignkey = null;
        if (pEntityName != null)
        {
            Map<String, Pair> associations = md.getAssociations();
            if (associations != null)
            {
                // Every association whose key is the parent entity, or an entity that the lift map
                // leads up to the parent, supplies the foreign key. For example, an association
                // keyed by S, where the map sends S to P, matches when the parent is P.
                for (String ass : associations.keySet())
                {
                    // 关联实体是父实体或父实体的派生实体时，写入外键
                    // 同一外键列只添加一次
                    if (ass.equals(pEntityName) || hasParent(ass, pEntityName))
                    {
                        Pair pair = associations.get(ass);
                        foreignkey = pair.col;
                        // Each column is added once: a second association on the same column is
                        // skipped because "fk, " already contains "fk,". The value comes from
                        // pIdValue.
                        if (sbCols.indexOf(foreignkey + ",") == -1)
                        {
                            sbCols.append(foreignkey).append(", ");
                            sbValues.append(normalizeValue(pIdValue, pair.type)).append(", ");
                        }
                    }
                }
            }
        }
        // A version column is written even when row has none, starting at 1 or at the current
        // time.
        if (verName != null)
        {
            sbCols.append(verName).append(", ");
            ColumnTypeEnum verType = md.getVerType();
            sbValues.append(normalizeVer(verValue, verType)).append(", ");
        }
        // 根据实体行数据添加列
        Iterator<String> itr = row.keys();
        while (itr.hasNext())
        {
            String attr = itr.next();
            /* 若保存主键ID，不可以更换主键ID的值 */
            boolean isSaveIdColumn = isAlwaysSave && idColName.equals(attr);
            /* 保存普通字段 */
            boolean isSaveNormalColumn = columns.containsKey(attr) && !(attr.equals(foreignkey) || attr.equals(verName));
            // A key is written either as a mapped column (excluding the foreign key and the
            // version) or, only when isAlwaysSave is set, as the id column itself. Everything else
            // in row, such as links, is ignored here.
            if (!isSaveIdColumn && !isSaveNormalColumn) {
                continue;
            }
            String colName;
            String colValue;
            if (isSaveNormalColumn) {
                Pair pair = columns.get(attr);
                colName = pair.col;
                // Mapped columns are formatted with their own type, and the id column with idType.
                colValue = normalizeValue(row.isNull(attr) ? null : row.get(attr), pair.type);
            } else {
                colName = idColName;
                colValue = normalizeValue(row.get(attr), idType);
            }
            sbCols.append(colName).append(", ");
            // JSON null is written as SQL null whatever the column type.
            sbValues.append(row.isNull(attr) ? "null, " : (colValue + ", "));
        }
        // 添加主键id
        IDTypeEnum idTypeEnum = md.getIdGenerator();
        // The id generator decides whether and how the id column is added. ID_AUTO and any other
        // value add nothing here, so the database fills the id.
        switch (idTypeEnum)
        {
            // GUID类型的id生成方式
            case ID_GUID:
                sbCols.append(idColName).append(", ");
                // A random UUID with its hyphens removed, 32 hex characters, is inserted and also
                // written back to row so the caller and child saves see it.
                String guid = UUID.randomUUID().toString().replace("-", "");
                sbValues.append("'").append(guid).append("', ");
                row.put(idName, guid);
                break;
            // 序列类型的id生成方式
            case ID_SEQ:
                sbCols.append(idColName).append(", ");
                // The sequence value is fetched in a separate query first, then inlined and stored
                // in row as a string.
                String seqId = getLastSeqId(md.getSequence(), dataSourceName);
                sbValues.append(seqId).append(", ");
                row.put(idName, seqId);
                break;
            // 手动填写的id生成方式
            case ID_ASSIGNED:
                sbCols.append(idColName).append(", ");
                // Assigned ids come from row through row.get, so the id key must be present.
                sbValues.append(normalizeValue(row.get(idName), idType)).append(", ");
                break;
            // 主表的id方式
            case ID_FOREIGNER:
                sbCols.append(idColName).append(", ");
                sbValues.append(normalizeValue(pIdValue, idType)).append(", ");
                // The record takes the parent's id as its own id, and row is updated with it.
                row.put(idName, pIdValue);
                break;
            default:
                break;
        }
        // 添加与子表关联的反向关系ID的列
        if (md.hasInverses())
        {
            Map<String, String> inverses = md.getInverses();
            Map<String, Pair> inversesid = md.getInverseid();
            for (String inverse : inverses.keySet())
            {
                // For an object value, the inverse key itself is the column and the value is the
                // object's field named by pair.col. For a scalar, pair.col is the column and the
                // scalar is the value.
                if (row.isNull(inverse))
                {
                    continue;
                }
                Object arow = row.get(inverse);
                if (arow instanceof JSONObject json)
                {
                    sbCols.append(inverse).append(", ");
                    Pair pair = inversesid.get(inverse);
                    arow = json.get(pair.col);
                    sbValues.append(normalizeValue(arow, pair.type)).append(", ");
                }
                else
                {
                    Pair pair = inversesid.get(inverse);
                    sbCols.append(pair.col).append(", ");
                    sbValues.append(normalizeValue(arow, pair.type)).append(", ");
                }
            }
        }
        // Nothing to write means the row had no mapped columns and the entity contributes no
        // generated parts; this is reported along with the row content.
        if (sbCols.isEmpty())
        {
            throw new ServiceException("传入的实体内容无效：" + row + "，相关实体名：" + md.getTableName(), 400);
        }
        // Both builders end in a comma and space, and the last two characters are removed before
        // assembly. Columns name and id with values 'a' and a GUID become INSERT INTO t (name, id)
        // VALUES ('a', 'the GUID').
        sbCols.delete(sbCols.length() - 2, sbCols.length());
        sbCols.insert(0, "INSERT INTO " + md.getTableName() + " (");
        sbValues.delete(sbValues.length() - 2, sbValues.length());
        sbCols.append(") VALUES (");
        sbCols.append(sbValues);
        sbCols.append(")");
        int affectedRows;
        // 自增ID的处理方式
        if (idTypeEnum == IDTypeEnum.ID_AUTO)
        {
            Tuple tuple;
            try
            {
                // Auto-increment ids are read back through generated keys. rawJdbcUpdate returns
                // the affected rows and the new id, and any failure is rethrown unchecked.
                tuple = rawJdbcUpdate(sbCols.toString(), dataSourceName);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            // The generated id is stored in row as a string so the caller and the subclass insert
            // below can use it.
            row.put(idName, tuple.get(1).toString());
            affectedRows = tuple.get(0);
        }
        else
        {
            // 执行添加操作
            affectedRows = sqlAction.exec("EntityService@doInsert", sbCols.toString(), dataSourceName);
        }

        // The subclass insert writes a row into the first matching subclass table with the same
        // id, built from subclass columns present in row.
        if (md.hasSubclasses())
        {
            Map<String, SubClasses> subclasses = md.getSubclasses();
            for (String sentity : subclasses.keySet())
            {
                // 若row中不存在此关键字，说明该实体没有子实体
                SubClasses p = subclasses.get(sentity);
                if (row.isNull(p.col()))
                {
                    break;
                }
                // 判断row中多项条件对应的分支实体是否匹配
                String dv = row.getString(p.col());
                String pTypeStr = p.type();
                if (!pTypeStr.equals(dv) && !pTypeStr.contains(dv + ",") && !pTypeStr.contains("," + dv))
                {
                    continue;
                }
                // 创建子实体添加的SQL
                StringBuilder fields = new StringBuilder();
                StringBuilder vals = new StringBuilder();
                MetaData smd = metaDataService.getMetaMapItemByKey(sentity);
                String keyCol = smd.getIdColName();
                fields.append(keyCol).append(", ");
                // The subclass row takes the id already in row, including one generated just
                // above.
                vals.append(normalizeValue(row.get(idName), idType)).append(", ");
                // 添加关联的属性
                Map<String, Pair> attrs = smd.getColumns();
                for (String attr : attrs.keySet())
                {
                    // 判断row中是否存在实体中定义的属性
                    if (row.has(attr))
                    {
                        // A column equal to the foreign key chosen for the parent is left out
                        // here; it may be added once below from pIdValue.
                        Pair a = attrs.get(attr);
                        // 若该属性只做主子表关联关系，则跳过该字段
                        if (!a.col.equals(foreignkey))
                        {
                            fields.append(a.col).append(", ");
                            vals.append(normalizeValue(row.isNull(attr) ? null : row.get(attr), a.type)).append(", ");
                        }
                    }
                }
                if (smd.hasInverseIds())
                {
                    Map<String, Pair> lookup = smd.getInverseid();
                    for (String property : lookup.keySet())
                    {
                        if (row.has(property) && !row.isNull(property))
                        {
                            Object obj = row.get(property);
                            Pair pair = lookup.get(property);
                            // Inverse ids for the subclass come either from a nested object's
                            // field, skipped when missing or null, or from the scalar value
                            // itself.
                            if (obj instanceof JSONObject record)
                            {
                                if (!record.has(pair.col) || record.isNull(pair.col))
                                {
                                    continue;
                                }
                                fields.append(pair.col).append(", ");
                                vals.append(normalizeValue(record.get(pair.col), pair.type))
                                        .append(", ");
                            }
                            else
                            {
                                fields.append(pair.col).append(", ");
                                vals.append(normalizeValue(row.get(property), pair.type)).append(", ");
                            }
                        }
                    }
                }
                // 添加主子表共同对应的字段的值
                Map<String, Pair> associations = md.getAssociations();
                if (associations != null)
                {
                    for (String ass : associations.keySet())
                    {
                        // Any association column that is also a key of the subclass columns is
                        // filled with pIdValue, unless it is already listed or there is no parent
                        // id.
                        Pair pair = associations.get(ass);
                        foreignkey = pair.col;
                        // 若该字段是和子表共同关联父表的字段
                        if (attrs.containsKey(foreignkey) && pIdValue != null && fields.indexOf(foreignkey + ", ") == -1)
                        {
                            fields.append(foreignkey).append(", ");
                            vals.append(normalizeValue(pIdValue, pair.type)).append(", ");
                        }
                    }
                }
                // Unlike the parent insert there is no emptiness check; the id column added first
                // guarantees at least one column.
                fields.delete(fields.length() - 2, fields.length());
                vals.delete(vals.length() - 2, vals.length());
                fields.insert(0, "INSERT INTO " + smd.getTableName() + " (");
                fields.append(") VALUES (");
                fields.append(vals);
                fields.append(")");
                sqlAction.exec("EntityService@doInsert-child", fields.toString(), dataSourceName);
                // 根据分支实体处理分支实体信息
                Map<String, Pair> links = smd.getLinks();
                Map<String, Pair> pLinks = md.getLinks();
                Iterator<String> itrLink = row.keys();
                while (itrLink.hasNext())
                {
                    String attr = itrLink.next();
                    // Only links unique to the subclass are saved here; parent links are handled
                    // by partialSave.
                    if (pLinks.containsKey(attr) || !links.containsKey(attr) || !row.has(attr))
                    {
                        continue;
                    }
                    String col = links.get(attr).col;
                    // 找到子模型
                    MetaData cmd = metaDataService.getMetaMapItemByKey(col);
                    // 若object为JSONObject.NULL，
                    // 则说明不存在关系，或者清空该关系，若包含的是外键ID，
                    // 则需要删除这个子实体
                    if (row.isNull(attr))
                    {
                        if (col.equals(attr))
                        {
                            delete(cmd.getTableName(),
                                    row.get(idName));
                        }
                        continue;
                    }
                    doSave(row, row.get(idName), attr, cmd, smd.getEntityName(), dataSourceName);
                }
                // Only the first matching subclass is inserted.
                break;
            }
        }
        // Inverse objects are saved after the parent insert and the subclass row.
        handleInverses(row, md, dataSourceName);
        // Returns the parent insert's affected-row count; subclass inserts do not change it.
        return affectedRows;
    }

    /**
     * 将数据保存到表中
     *
     * @param row          数据行
     * @param md           元数据模型
     * @param pIdValue     父表的ID字段
     * @param pEntityName  父实体的名称
     * @param idColName    主键ID的名称
     * @param idType       主键的类型
     * @param columns      列信息
     * @param dataSourceName 指定的数据源
     */
    private int doInsert(JSONObject row, MetaData md, Object pIdValue, String pEntityName,
                         String idColName, ColumnTypeEnum idType, Map<String, Pair> columns, String dataSourceName)
    {
        // Plain insert path, where the id column from row is written only through the generator
        // switch.
        return doInsert(row, md, pIdValue, pEntityName, idColName, idType, columns, dataSourceName, false);
    }

    /**
     * 检测parent表是不是entity父表
     *
     * @param entity       实体名称
     * @param pEntityName 父实体名称
     * @return 是不是父表的判断
     */
    private boolean hasParent(String entity, String pEntityName)
    {
        // Null on either side means no relationship.
        if (entity == null || pEntityName == null)
        {
            return false;
        }
        Map<String, String> entityLiftMap = MetaDataService.getEntityLiftMap();
        Set<String> visitedEntities = new HashSet<>();
        // Walks the lift map upward from entity. With A mapped to B and B to C, hasParent(A, C)
        // checks B, then C, and returns true. The starting entity itself is never compared, so
        // hasParent(C, C) is false.
        while (entityLiftMap.containsKey(entity))
        {
            // A name seen twice means a cycle, such as A to B and B to A; the walk stops with
            // false instead of looping.
            if (!visitedEntities.add(entity))
            {
                // 发现循环引用，停止查找
                return false;
            }
            String pEntity = entityLiftMap.get(entity);
            if (pEntity.equals(pEntityName))
            {
                return true;
            }
            entity = pEntity;
        }
        return false;
    }

    /**
     * 执行一个原生的JDBC操作，并返回更新的行数和新记录的ID
     *
     * @param sql jdbc语句
     * @return 更新的行数和新记录的ID的二元组
     */
    private Tuple rawJdbcUpdate(String sql, String dataSourceName)
    {
        // A lambda cannot assign a local variable, so the result is passed out through an
        // AtomicReference and read after doWork returns.
        final AtomicReference<Tuple> tuple = new AtomicReference<>();
        return (Tuple) DynamicDataSource.withDataSource(dataSourceName, () -> {
            // Runs on the JDBC connection of the current pooled session, inside the target data
            // source's scope.
            sessionPool.getSession().doWork(connection -> {
                LOGGER.info("执行原生SQL：{\n{}\n}", sql);
                // 关闭语句时一并关闭其生成键的结果集
                try (PreparedStatement statement = connection
                        .prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
                {
                    int affectedRows = statement.executeUpdate();
                    // With zero affected rows it returns early without setting the tuple, so the
                    // method then returns null.
                    if (affectedRows == 0)
                    {
                        return;
                    }
                    // The first generated key is read as a long and turned into a string; a
                    // missing key raises an error.
                    ResultSet rs = statement.getGeneratedKeys();
                    if (rs.next())
                    {
                        String idValue = String.valueOf(rs.getLong(1));

                        tuple.set(new Tuple(affectedRows, idValue));
                    }
                    else
                    {
                        throw new RuntimeException("得到插入记录id失败。");
                    }
                }
            });
            return tuple.get();
        });
    }

    /**
     * 获取自增id
     *
     * @param seq seq名
     * @param dataSourceName 指定的数据源
     * @return 自增id
     */
    private String getLastSeqId(String seq, String dataSourceName)
    {
        // Sequence syntax follows the active data source's dialect: PostgreSQL uses
        // nextval('seq'), every other dialect the form seq.nextval from dual. The value is read
        // from the alias newid.
        Dialect dialect = DynamicDataSource.getDbType().dialect;
        String sql;
        if (dialect == Dialect.PostgreSQLDialect)
        {
            sql = "SELECT nextval('" + seq + "') newid";
        }
        else
        {
            sql = "select " + seq + ".nextval newid from dual";
        }
        JSONArray result = sqlAction.query("EntityService@getLastSeqId", sql, new QueryParams.Builder().dataSource(dataSourceName).build());
        return result.getJSONObject(0).get("newid").toString();
    }

    /**
     * 规范化版本值
     * - 若类型为时间，则获取当前时间的时间戳
     * - 若为其他类型，则获取原值并+1
     *
     * @param verValue 版本值
     * @param verType  版本的类型
     * @return 规范化后的版本值
     */
    private String normalizeVer(Object verValue, ColumnTypeEnum verType)
    {
        // Time versions ignore verValue: Oracle gets current_timestamp evaluated by the database,
        // and others get a literal of the JVM's current time to the second.
        DbType dbType = DynamicDataSource.getDbType();
        if (verType == ColumnTypeEnum.COL_TIME)
        {
            if (dbType == DbType.oracle)
            {
                return "current_timestamp";
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return "'" + sdf.format(new Date()) + "'";
        }
        // Numeric versions increment the old value, so 3 becomes 4. A missing value starts at 1,
        // and a non-integer value fails in Integer.parseInt.
        if (verValue == null)
        {
            return "1";
        }
        return String.valueOf(Integer.parseInt(String.valueOf(verValue)) + 1);
    }

    /**
     * 规范化数据
     *
     * @param value   值
     * @param valType 值类型
     * @return 规范化后的值
     */
    private String normalizeValue(Object value, ColumnTypeEnum valType)
    {
        // Java null renders as SQL null before the type is looked at.
        if (value == null)
        {
            return "null";
        }
        // Type-specific formatting depends on the database type active at call time, which is why
        // save SQL is built inside withDataSource.
        DbType dbType = DynamicDataSource.getDbType();
        switch (valType)
        {
            case COL_STRING:
                return CommonTools.quote(value);
            case COL_INTEGER:
            case COL_DOUBLE:
            case COL_LONG:
            case COL_DECIMAL:
                // An empty string in a numeric column becomes null; other values are inlined
                // through String.valueOf, so 12.5 renders as 12.5.
                if ("".equals(value))
                {
                    return "null";
                }
                return String.valueOf(value);
            case COL_BOOLEAN:
                // Oracle stores booleans as 'Y' or 'N'. Elsewhere a Byte or Integer is passed
                // through and a Boolean becomes 1 or 0. A value of any other type fails the
                // Boolean cast.
                if (dbType == DbType.oracle)
                {
                    return "'" + ((Boolean) value ? "Y" : "N") + "'";
                }
                else if (value instanceof Byte || value instanceof Integer)
                {
                    return value.toString();
                }
                return (Boolean) value ? "1" : "0";
            case COL_DATE:
                if (dbType == DbType.oracle)
                {
                    // Oracle dates keep only the first ten characters of the text, the date part
                    // of a yyyy-MM-dd HH:mm:ss value, and parse them with TO_DATE.
                    return "TO_DATE(SUBSTR(" + CommonTools.quote(value) + ", 1, 10), 'YYYY-MM-DD')";
                }
                return CommonTools.quote(value);
            case COL_TIME:
                if (dbType == DbType.oracle)
                {
                    // Oracle timestamps are parsed with an explicit pattern, so the text must
                    // match YYYY-MM-DD HH24:MI:SS.
                    return "TO_TIMESTAMP(" + CommonTools.quote(value) + ", 'YYYY-MM-DD HH24:MI:SS')";
                }
                return CommonTools.quote(value);
            case COL_CLOB:
                if (dbType == DbType.oracle)
                {
                    StringBuilder sql = new StringBuilder();
                    // Oracle CLOB text is cut into 2000-character pieces, each wrapped in TO_CLOB
                    // and joined with ||. 4500 characters give three pieces, and the final || is
                    // removed.
                    String[] parts = StrUtil.split(value.toString(), 2000);
                    for (String part : parts)
                    {
                        sql.append("TO_CLOB(").append(CommonTools.quote(part)).append(")||");
                    }
                    int length = sql.length();
                    sql.delete(length - 2, length);
                    return sql.toString();
                }
                else
                {
                    return CommonTools.quote(value);
                }
            default:
                // Any other column type is rejected with code 506.
                throw new ServiceException("传递数据类型出错", 506);
        }
    }

    /**
     * 批量插入数据到具有自增字段的表中
     *
     * @param entityName 实体名称
     * @param rowArray   行数据列表
     * @param dataSourceName 指定的数据源
     */
    public void sqlserverBulkInsert(String entityName, JSONArray rowArray, String dataSourceName)
    {
        // The id column is added to the column map alongside the normal columns so its value is
        // copied too. The keys are attribute names, which are also used as the row-set column
        // names.
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        String tableName = map.getTableName();
        String idColName = map.getIdColName();
        ColumnTypeEnum typeEnum = map.getIdType();
        Map<String, Pair> normalColumns = map.getColumns();
        Map<String, Pair> allColumns = new HashMap<>(normalColumns.size() + 1);
        allColumns.put(idColName, new Pair(idColName, typeEnum));
        allColumns.putAll(normalColumns);
        DynamicDataSource.withDataSource(dataSourceName, () -> {
            sessionPool.getSession().doWork(connection -> {
                // SQL查询获取表结构和列名
                try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + tableName + " WHERE 1 = 0");
                     ResultSet rs = statement.executeQuery();
                     CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet())
                {
                    // The SELECT with WHERE 1 = 0 returns no rows but gives the row set the
                    // table's column layout, which the insert row relies on.
                    crs.populate(rs);
                    // 填充数据到CachedRowSet中
                    for (Object o : rowArray)
                    {
                        JSONObject params = (JSONObject) o;
                        // 插入数据到表中
                        crs.moveToInsertRow();
                        // 遍历所有列，从JSONObject中取值并更新对应的CachedRowSet列
                        for (Map.Entry<String, Pair> entry : allColumns.entrySet())
                        {
                            String key = entry.getKey();
                            // opt returns null for a missing key, which maps to a default: an
                            // empty string, zero, false, or the current time for dates and times.
                            Object value = params.opt(key);
                            // Types without a case, such as CLOB, are left unset in the inserted
                            // row.
                            switch (entry.getValue().type)
                            {
                                case COL_STRING:
                                    crs.updateString(key, value == null ? "" : value.toString());
                                    break;
                                case COL_INTEGER:
                                    // Numbers are parsed from their text form, so a value like abc
                                    // throws NumberFormatException and stops the whole load.
                                    crs.updateInt(key, Integer.parseInt(value == null ? "0" : value.toString()));
                                    break;
                                case COL_DOUBLE:
                                    crs.updateDouble(key, Double.parseDouble(value == null ? "0" : value.toString()));
                                    break;
                                case COL_LONG:
                                    crs.updateLong(key, Long.parseLong(value == null ? "0" : value.toString()));
                                    break;
                                case COL_DECIMAL:
                                    crs.updateBigDecimal(key, new BigDecimal(value == null ? "0" : value.toString()));
                                    break;
                                case COL_BOOLEAN:
                                    crs.updateBoolean(key, Boolean.parseBoolean(value == null ? "false" : value.toString()));
                                    break;
                                case COL_DATE:
                                    // Dates are parsed with DateUtil.parse and stored as
                                    // java.sql.Date, while times become a Timestamp with
                                    // millisecond precision.
                                    crs.updateDate(key, (value == null ? DateTime.now() : DateUtil.parse(value.toString())).toSqlDate());
                                    break;
                                case COL_TIME:
                                    crs.updateTimestamp(key, new Timestamp((value == null ? DateTime.now() : DateUtil.parse(value.toString())).toSqlDate().getTime()));
                                    break;
                            }
                        }
                        // 插入行
                        crs.insertRow();
                        crs.moveToCurrentRow();
                    }
                    // 批量插入到数据库中
                    SQLServerBulkCopyOptions copyOptions = new SQLServerBulkCopyOptions();
                    // KeepIdentity keeps the id values from rowArray instead of letting SQL Server
                    // generate them; batches of 8000 rows each run in their own internal
                    // transaction.
                    copyOptions.setKeepIdentity(true);
                    // 设置批量大小
                    copyOptions.setBatchSize(8000);
                    // 启用内部事务管理
                    copyOptions.setUseInternalTransaction(true);
                    // 使用SQLServerBulkCopy插入
                    AfDataSourceConfig dataSource = DynamicDataSource.getWrapper().getConfig();
                    // The bulk copy opens its own connection from the configured URL plus user
                    // name and password, so it runs outside the session connection and the Spring
                    // transaction.
                    String jdbcUrl = dataSource.getUrl();
                    // A trailing semicolon is ensured before the credential properties are
                    // appended.
                    if (!jdbcUrl.endsWith(";"))
                    {
                        jdbcUrl += ";";
                    }
                    jdbcUrl += "username=" + dataSource.getUsername() + ";password=" + dataSource.getPassword() + ";";
                    try (SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(jdbcUrl))
                    {
                        bulkCopy.setBulkCopyOptions(copyOptions);
                        bulkCopy.setDestinationTableName(tableName);
                        // writeToServer sends every row inserted into the row set above.
                        bulkCopy.writeToServer(crs);
                    }
                }
            });
        });
    }

    /**
     * 批量插入数据到具有自增字段的表中
     *
     * @param entityName 实体名称
     * @param rowArray   行数据列表
     */
    public void sqlserverBulkInsert(String entityName, JSONArray rowArray)
    {
       sqlserverBulkInsert(entityName, rowArray, null);
    }

    /***********************************************************************************************
     *                                      远程调用方法
     **********************************************************************************************/

    /**
     * 远程调用：根据主键ID删除
     *
     * @param serviceName 微服务名称
     * @param entityName  实体名称
     * @param id          主键ID
     * @return 远程调用结果
     */
    public JSONObject remoteDelete(String serviceName, String entityName, Object id)
    {
        // A Feign client for RemoteEntityService is obtained for the given service name. The id is
        // sent as a string with inner as the last argument, and the response is converted with
        // parseResponseJson.
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<Map<String, Object>> result = remoteEntityService.deleteById(entityName, String.valueOf(id), "inner");
        return result.parseResponseJson();
    }

    /**
     * 远程调用：根据Id批量删除
     *
     * @param serviceName 微服务名称
     * @param entityName 实体名称
     * @param ids		ID集合
     * @return 远程调用结果
     */
    public JSONObject remoteDeleteAllByIds(String serviceName, String entityName, JSONArray ids)
    {
        JSONObject params = new JSONObject();
        // The ids travel inside a JSON body string under the key ids.
        params.put("ids", ids);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<Map<String, Object>> result = remoteEntityService.deleteAllByIds(entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * 远程调用：根据Id批量查询
     *
     * @param serviceName 微服务名称
     * @param columns 查询列
     * @param entityName 实体名称
     * @param ids		ID集合
     * @return 远程调用结果
     */
    public JSONObject remoteFindAllByIds(String serviceName, String columns, String entityName, JSONArray ids)
    {
        JSONObject params = new JSONObject();
        // With columns null, org.json's put removes the key, so the body carries only ids and the
        // remote side chooses the columns.
        params.put("columns", columns);
        params.put("ids", ids);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<List<Object>> result = remoteEntityService.findAllByIds(entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * 远程调用：根据Id批量查询
     *
     * @param serviceName 微服务名称
     * @param entityName 实体名称
     * @param ids		ID集合
     * @return 远程调用结果
     */
    public JSONObject remoteFindAllByIds(String serviceName, String entityName, JSONArray ids)
    {
        // Passes null for columns, unlike remoteFindAll, which defaults to *.
        return remoteFindAllByIds(serviceName, null, entityName, ids);
    }

    /**
     * 远程调用：获取数量
     *
     * @param serviceName 微服务名称
     * @param entityName 实体名称
     * @return 远程调用结果
     */
    public JSONObject remoteGetCount(String serviceName, String entityName)
    {
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        // Only the entity name and inner are sent.
        R<Map<String, Object>> result = remoteEntityService.getCount(entityName, "inner");
        return result.parseResponseJson();
    }

    /**
     * 远程调用：获取全部数据
     *
     * @param serviceName 微服务名称
     * @param columns 列
     * @param entityName 实体名称
     * @return 远程调用结果
     */
    public JSONObject remoteFindAll(String serviceName, String columns, String entityName)
    {
        JSONObject params = new JSONObject();
        params.put("columns", columns);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<List<Object>> result = remoteEntityService.findAll(entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * 远程调用：获取全部数据
     *
     * @param serviceName 微服务名称
     * @param entityName 实体名称
     * @return 远程调用结果
     */
    public JSONObject remoteFindAll(String serviceName, String entityName)
    {
        // Requests all columns.
        return remoteFindAll(serviceName, "*", entityName);
    }

    /**
     * 远程调用：根据字段值获取一条数据
     *
     * @param serviceName 微服务名称
     * @param columns 列
     * @param entityName 实体名称
     * @param id          主键ID
     * @return 查询结果第一条
     */
    public JSONObject remoteGetById(String serviceName, String columns, String entityName, Object id)
    {
        JSONObject params = new JSONObject();
        params.put("columns", columns);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<Map<String, Object>> result = remoteEntityService.getById(entityName, String.valueOf(id), params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * 远程调用：根据字段值获取一条数据
     *
     * @param serviceName 微服务名称
     * @param entityName 实体名称
     * @param id          主键ID
     * @return 查询结果第一条
     */
    public JSONObject remoteGetById(String serviceName, String entityName, Object id)
    {
        // The id is converted to a string here and again in the delegate.
        return remoteGetById(serviceName, "*", entityName, String.valueOf(id));
    }

    /**
     * 远程调用：更新根据对象的键值
     *
     * @param serviceName 微服务名称
     * @param entityName 实体名称
     * @param row        数据行
     * @param keyArray   键值key的数组
     * @param isCover    覆盖格式
     * @return entity数据
     */
    public JSONObject remoteSaveByKey(String serviceName, String entityName, JSONObject row, JSONArray keyArray, Boolean isCover)
    {
        JSONObject params = new JSONObject();
        // The row, key list and isCover flag are wrapped as entity, keyArray and isCover in one
        // JSON body.
        params.put("entity", row);
        params.put("keyArray", keyArray);
        params.put("isCover", isCover);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<Map<String, Object>> result = remoteEntityService.saveByKey(entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * 远程调用：更新根据对象的键值
     *
     * @param serviceName 微服务名称
     * @param entityName 实体名称
     * @param row        数据行
     * @param keyArray   键值key的数组
     * @return entity数据
     */
    public JSONObject remoteSaveByKey(String serviceName, String entityName, JSONObject row, JSONArray keyArray)
    {
        return remoteSaveByKey(serviceName, entityName, row, keyArray, true);
    }

    /**
     * 远程调用：根据实体保存一条记录
     *
     * @param serviceName 微服务名称
     * @param entityName 实体名称
     * @param row        需保存的数据
     * @return 保存后的实体数据
     */
    public JSONObject remotePartialSave(String serviceName, String entityName, JSONObject row) {
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        // The row is sent as its JSON text.
        R<Map<String, Object>> result = remoteEntityService.save(entityName, row.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * 远程调用：保存一批记录
     *
     * @param serviceName 微服务名称
     * @param entityName 实体名称
     * @param rowArray   需保存的数据列表
     * @return 返回保存后的数据列表
     */
    public JSONObject remotePartialSave(String serviceName, String entityName, JSONArray rowArray) {
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        // The rows are sent as one JSON array text through saveBatch.
        R<List<Object>> result = remoteEntityService.saveBatch(entityName, rowArray.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * 根据实体保存一条记录（支持分表）
     *
     * @param entityName 实体名称
     * @param row        需保存的数据
     * @param shardingStrategy 分表策略
     * @return 保存后的实体数据
     */
    public JSONObject partialSaveWithSharding(String entityName, JSONObject row, String shardingStrategy, String dataSourceName, Boolean isAlwaysSave) {
        // Wraps the row in a one-element array and returns the first result, which holds only the
        // id column.
        return partialSaveWithSharding(entityName, new JSONArray().put(row), shardingStrategy, dataSourceName, isAlwaysSave).getJSONObject(0);
    }

    /**
     * 根据实体保存一条记录（支持分表）
     *
     * @param entityName 实体名称
     * @param row        需保存的数据
     * @param shardingStrategy 分表策略
     * @return 保存后的实体数据
     */
    public JSONObject partialSaveWithSharding(String entityName, JSONObject row, String shardingStrategy, String dataSourceName) {
        return partialSaveWithSharding(entityName, row, shardingStrategy, dataSourceName, false);
    }

    /**
     * 根据实体保存一条记录（支持分表）
     *
     * @param entityName 实体名称
     * @param row        需保存的数据
     * @param shardingStrategy 分表策略
     * @return 保存后的实体数据
     */
    public JSONObject partialSaveWithSharding(String entityName, JSONObject row, String shardingStrategy, Boolean isAlwaysSave) {
        return partialSaveWithSharding(entityName, row, shardingStrategy, null, isAlwaysSave);
    }

    /**
     * 根据实体保存一条记录（支持分表）
     *
     * @param entityName 实体名称
     * @param row        需保存的数据
     * @param shardingStrategy 分表策略
     * @return 保存后的实体数据
     */
    public JSONObject partialSaveWithSharding(String entityName, JSONObject row, String shardingStrategy) {
        // Uses no data source name and no forced insert.
        return partialSaveWithSharding(entityName, row, shardingStrategy, null, false);
    }

    /**
     * 根据实体保存一批记录（支持分表）
     *
     * @param entityName 实体名称
     * @param rowArray   需保存的数据列表
     * @return 返回保存后的数据列表
     */
    public JSONArray partialSaveWithSharding(String entityName, JSONArray rowArray, String shardingStrategy, String dataSourceName, Boolean isAlwaysSave) {
        // Uses the same type check and lift-map metadata as partialSave; the difference is copied
        // metadata whose table name may carry a shard suffix.
        DbType dbType = DynamicDataSource.getDbType();
        JSONArray result;
        if (dbType == DbType.clickhouse) {
            result = new JSONArray();
            clickhouseService.save(entityName, rowArray);
        } else {
            MetaData md;
            if (MetaDataService.getEntityLiftMap().containsKey(entityName)) {
                String pEntityName = MetaDataService.getEntityLiftValueByKey(entityName);
                md = metaDataService.getMetaMapItemByKey(pEntityName).copy();
                metaDataService.enchanceMetaData(md, entityName);
            } else {
                md = metaDataService.getMetaMapItemByKey(entityName);
            }
            // 每个表独立，避免影响正常的表保存
            MetaData finalMd = md.copy();

            // 如果提供了分表策略，则更新表名
            if (StrUtil.isNotBlank(shardingStrategy)) {
                // The suffix is computed once per call, so every row in rowArray goes into the
                // same shard table. Child entities are looked up by name during the save and keep
                // their own tables.
                String originalTableName = finalMd.getTableName();
                String shardedTableName = getTableNameWithSharding(originalTableName, shardingStrategy);
                finalMd.setTableName(shardedTableName);
                LOGGER.info("使用分表策略 [{}] 将表名 [{}] 转换为 [{}]", shardingStrategy, originalTableName, shardedTableName);
            }
            
            // isAlwaysSave forces the insert branch for every row and writes the id column
            // supplied in row.
            List<Serializable> ids = partialSave(rowArray, finalMd, null, null, dataSourceName, isAlwaysSave);
            result = new JSONArray(ids.size());
            ids.forEach(item -> {
                JSONObject obj = new JSONObject();
                obj.put(finalMd.getIdColName(), item.toString());
                result.put(obj);
            });
        }
        return result;
    }

    /**
     * 根据实体保存一批记录（支持分表）
     *
     * @param entityName 实体名称
     * @param rowArray   需保存的数据列表
     * @param shardingStrategy 分表策略
     * @return 返回保存后的数据列表
     */
    public JSONArray partialSaveWithSharding(String entityName, JSONArray rowArray, String shardingStrategy, String dataSourceName) {
        return partialSaveWithSharding(entityName, rowArray, shardingStrategy, dataSourceName, false);
    }

    /**
     * 根据实体保存一批记录（支持分表）
     *
     * @param entityName 实体名称
     * @param rowArray   需保存的数据列表
     * @param shardingStrategy 分表策略
     * @return 返回保存后的数据列表
     */
    public JSONArray partialSaveWithSharding(String entityName, JSONArray rowArray, String shardingStrategy, Boolean isAlwaysSave) {
        return partialSaveWithSharding(entityName, rowArray, shardingStrategy, null, isAlwaysSave);
    }

    /**
     * 根据实体保存一批记录（支持分表）
     *
     * @param entityName 实体名称
     * @param rowArray   需保存的数据列表
     * @param shardingStrategy 分表策略
     * @return 返回保存后的数据列表
     */
    public JSONArray partialSaveWithSharding(String entityName, JSONArray rowArray, String shardingStrategy) {
        return partialSaveWithSharding(entityName, rowArray, shardingStrategy, null, false);
    }

    /**
     * 查询数据库中是否存在指定表
     */
    private boolean queryDatabaseForTable(String tableName)
    {
        // Picks a catalog query by dialect family. The table name is bound as a parameter and must
        // already be in the case the catalog stores, which normalizeTableName provides.
        DbType dbType = DynamicDataSource.getDbType();
        Dialect dialect = dbType.dialect;
        String searchSql;
        // 根据不同的数据库类型设置查询语句
        if (dialect.isOracleFamily())
        {
            // user_tables lists only tables owned by the connected user.
            searchSql = "select 1 from user_tables where table_name = :tableName";
        }
        else if (dialect.isPostgresFamily())
        {
            // information_schema is searched by name only, so a table of that name in any visible
            // schema counts.
            searchSql = "select 1 from information_schema.tables where table_name = :tableName";
        }
        else if (dialect.isMySqlFamily())
        {
            searchSql = "select 1 from information_schema.tables where table_name = :tableName";
        }
        else if (dialect.isSQLServerFamily())
        {
            // type = 'U' restricts sysobjects to user tables.
            searchSql = "select 1 from sysobjects where name = :tableName and type = 'U'";
        }
        else
        {
            // Unsupported dialects log an error and report false, which hasTable does not cache.
            LOGGER.error("不支持的数据库类型: " + dbType);
            return false;
        }
        // 构造查询参数
        JSONArray result = sqlAction.query("EntityService@searchHasTable", searchSql, new QueryParams.Builder().addParameter("tableName", tableName).build());
        return !result.isEmpty();
    }

    /**
     * 标准化表名
     */
    private String normalizeTableName(String tableName)
    {
        // Uses the active data source's dialect: Oracle names are upper-cased and PostgreSQL names
        // lower-cased, so Sys_Log becomes SYS_LOG or sys_log. Other dialects keep the name as
        // given.
        DbType dbType = DynamicDataSource.getDbType();
        Dialect dialect = dbType.dialect;
        // Oracle标准大写
        if (dialect.isOracleFamily())
        {
            return tableName.toUpperCase();
        }
        // PostgreSQL标准小写
        else if (dialect.isPostgresFamily())
        {
            return tableName.toLowerCase();
        }
        // 其他数据库使用原始名称
        return tableName;
    }

    /**
     * 返回JSON中表示NULL值的对象
     */
    public Object NULL()
    {
        // Lets callers put an explicit JSON null into a row. Saves write it as SQL null, treat a
        // null id as absent, and use a null link to clear a relation.
        return JSONObject.NULL;
    }
}
