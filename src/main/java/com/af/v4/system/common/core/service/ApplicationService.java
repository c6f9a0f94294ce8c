/*
 * Reports application settings read from the Spring Environment; currently only the application
 * name.
 */
package com.af.v4.system.common.core.service;

import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * 应用信息服务
 */
@Service
public class ApplicationService {

    private final Environment environment;

    public ApplicationService(Environment environment) {
        this.environment = environment;
    }

    /**
     * 获取应用自身的配置值
     *
     * @return 应用配置
     */
    public JSONObject getValues() {
        JSONObject values = new JSONObject();
        // If spring.application.name is unset, getProperty returns null and org.json's put removes
        // the key, which leaves an empty object.
        values.put("applicationName", environment.getProperty("spring.application.name"));
        return values;
    }
}
