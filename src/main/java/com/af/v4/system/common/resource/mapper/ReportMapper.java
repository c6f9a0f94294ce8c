/*
 * Indexes report resources by alias at construction from the report sections of every module.json
 * on the classpath, and provides the merge helper that PluginMapper also uses for its own section.
 * Looking up an unknown alias throws a ServiceException with code 404, and a resource's source
 * text is read from the classpath only when asked for.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * 报表资源映射：读取各模块注册文件 module.json 的 report 部分
 */
@Component
public class ReportMapper {

    private final Map<String, ReportResource> resources = new HashMap<>();

    public ReportMapper() throws IOException {
        JSONObject reports = readModules("report");
        for (String alias : reports.keySet()) {
            // Each report entry must be an object with a path; params is optional and defaults to
            // an empty object.
            JSONObject item = reports.getJSONObject(alias);
            resources.put(alias, new ReportResource(alias, item.getString("path"),
                    item.optJSONObject("params", new JSONObject())));
        }
    }

    /**
     * 合并所有模块注册文件中的一个部分
     *
     * @param section 部分名称，如 report、plugin
     * @return 别名 -> 注册内容
     */
    static JSONObject readModules(String section) throws IOException {
        JSONObject result = new JSONObject();
        // classpath*: finds module.json in every jar and directory, not only the first; when two
        // files register the same alias, the one read later overwrites the earlier.
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:module.json")) {
            // A file without the section contributes nothing, while a file holding invalid JSON
            // throws.
            JSONObject items = new JSONObject(resource.getContentAsString(StandardCharsets.UTF_8)).optJSONObject(section);
            if (items != null) {
                items.keySet().forEach(alias -> result.put(alias, items.get(alias)));
            }
        }
        return result;
    }

    public ReportResource getResource(String alias) {
        ReportResource resource = resources.get(alias);
        if (resource == null) {
            throw new ServiceException("报表[" + alias + "]未注册", 404);
        }
        return resource;
    }

    /**
     * 报表资源
     */
    public static class ReportResource {
        private final String alias;
        private final String path;
        private final JSONObject jsonParams;

        ReportResource(String alias, String path, JSONObject jsonParams) {
            this.alias = alias;
            this.path = path;
            this.jsonParams = jsonParams;
        }

        public String getAlias() {
            return alias;
        }

        public String getPath() {
            return path;
        }

        /**
         * @return 报表源码，读自类路径
         */
        public String getSource() {
            try {
                // Not cached, so each call reads the file again; an IOException is rethrown
                // unchecked.
                return new ClassPathResource(path).getContentAsString(StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public JSONObject getJsonParams() {
            return jsonParams;
        }
    }
}
