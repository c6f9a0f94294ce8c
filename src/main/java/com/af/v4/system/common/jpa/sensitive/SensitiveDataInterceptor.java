/*
 * Before a save, replaces the values of an entity's sensitive attributes in the row with their
 * encrypted form. The list of attributes comes from the entity's metadata.
 */
package com.af.v4.system.common.jpa.sensitive;

import com.af.v4.system.common.jpa.types.MetaData;
import com.af.v4.system.common.jpa.utils.DesensitizationTool;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 保存前加密实体定义中的敏感属性
 */
@Component
public class SensitiveDataInterceptor {

    private final DesensitizationTool desensitizationTool;

    public SensitiveDataInterceptor(DesensitizationTool desensitizationTool) {
        this.desensitizationTool = desensitizationTool;
    }

    /**
     * @param entityName 实体名称
     * @param row        待保存的数据行
     * @param md         实体元模型
     */
    public void beforeSave(String entityName, JSONObject row, MetaData md) {
        // The row is changed in place, and attributes the row lacks stay absent rather than being
        // added.
        for (String attr : md.getSensitiveColumns()) {
            if (row.has(attr)) {
                row.put(attr, desensitizationTool.encrypt(row.get(attr)));
            }
        }
    }
}
