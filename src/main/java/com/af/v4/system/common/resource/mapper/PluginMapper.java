/*
 * Builds one instance per plugin alias at startup from the merged plugin sections of all
 * module.json files, using each class's no-argument constructor; a missing class or a failing
 * constructor aborts bean creation.
 */
package com.af.v4.system.common.resource.mapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 插件映射：读取各模块注册文件 module.json 的 plugin 部分，别名 -> 插件实例
 */
@Component
public class PluginMapper {

    private final Map<String, Object> pluginMap = new HashMap<>();

    public PluginMapper() throws Exception {
        JSONObject plugins = ReportMapper.readModules("plugin");
        for (String alias : plugins.keySet()) {
            pluginMap.put(alias, Class.forName(plugins.getString(alias)).getDeclaredConstructor().newInstance());
        }
    }

    public Map<String, Object> getPluginMap() {
        return pluginMap;
    }
}
