package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.jpa.types.MetaData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Service;

/**
 * 实体元模型服务：加载类路径下所有实体定义文件 entity/*.json
 */
@Service
public class MetaDataService {

    /**
     * 提升实体（单表继承）-> 其存储所在的父实体
     */
    private static final Map<String, String> ENTITY_LIFT_MAP = new HashMap<>();

    /**
     * Belongs to each instance, while the lift map is static and shared by all instances.
     */
    private final Map<String, MetaData> metaMap = new HashMap<>();

    public MetaDataService() throws IOException {
        // classpath* searches every classpath root, so definitions spread over several jars all
        // load; a later file with the same entity name replaces the earlier one.
        Resource[] resources = new PathMatchingResourcePatternResolver().getResources("classpath*:entity/*.json");
        for (Resource resource : resources) {
            JSONObject definition = new JSONObject(resource.getContentAsString(StandardCharsets.UTF_8));
            MetaData metaData = new MetaData(definition);
            metaMap.put(metaData.getEntityName(), metaData);
            if (definition.has("lift")) {
                ENTITY_LIFT_MAP.put(metaData.getEntityName(), definition.getString("lift"));
            }
        }
    }

    public static Map<String, String> getEntityLiftMap() {
        // Returns the live static map, not a copy.
        return ENTITY_LIFT_MAP;
    }

    public static String getEntityLiftValueByKey(String entityName) {
        return ENTITY_LIFT_MAP.get(entityName);
    }

    /**
     * 获取实体元模型
     *
     * @param entityName 实体名称
     * @return 元模型
     */
    public MetaData getMetaMapItemByKey(String entityName) {
        MetaData metaData = metaMap.get(entityName);
        if (metaData == null) {
            // An unknown entity name fails with ServiceException code 404 instead of returning
            // null.
            throw new ServiceException("实体[" + entityName + "]不存在", 404);
        }
        return metaData;
    }

    /**
     * 将提升实体自身的列加入父实体的元模型
     *
     * @param md         父实体元模型
     * @param entityName 提升实体名称
     */
    public void enchanceMetaData(MetaData md, String entityName) {
        // Changes the parent's column map in place; when a column key exists in both, the lifted
        // entity's column overwrites the parent's.
        md.getColumns().putAll(getMetaMapItemByKey(entityName).getColumns());
    }
}
