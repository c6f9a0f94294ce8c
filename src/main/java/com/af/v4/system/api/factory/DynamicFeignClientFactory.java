/*
 * Builds Spring Cloud OpenFeign clients at run time for a given interface and service name, and
 * caches each one in a concurrent map so later calls reuse it.
 */
package com.af.v4.system.api.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 动态Feign客户端工厂：按微服务名称构建客户端，每个服务只构建一次
 *
 * @param <T> 客户端接口
 */
@Component
public class DynamicFeignClientFactory<T> {

    private final FeignClientBuilder feignClientBuilder;
    /**
     * The map is keyed by service name only, so a later call with the same name but another
     * interface gets the client built first.
     */
    private final Map<String, T> clients = new ConcurrentHashMap<>();

    public DynamicFeignClientFactory(ApplicationContext applicationContext) {
        this.feignClientBuilder = new FeignClientBuilder(applicationContext);
    }

    /**
     * @param type        客户端接口
     * @param serviceName 微服务名称，由 Spring Cloud LoadBalancer 解析
     * @return 客户端
     */
    public T getFeignClient(Class<T> type, String serviceName) {
        // computeIfAbsent builds at most once per name, even under concurrent calls.
        return clients.computeIfAbsent(serviceName, name -> feignClientBuilder.forType(type, name).build());
    }
}
