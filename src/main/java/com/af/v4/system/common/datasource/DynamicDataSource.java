/*
 * Builds one Hikari connection pool per entry of the af.datasource list and lets each thread
 * choose which pool is current. The constructor fills static state, so the static methods work
 * only after Spring has created this component. withDataSource sets the thread's choice for the
 * length of one call and then restores the previous choice. getDataSource, getWrapper and
 * getDbType read that choice and fall back to the first configured entry.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.config.AfDataSourceConfig;
import com.af.v4.system.common.datasource.enums.DbType;
import com.zaxxer.hikari.HikariDataSource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 动态数据源：按线程选择当前数据源
 */
@Component
public class DynamicDataSource {

    /**
     * Insertion-ordered map from data source name to its wrapper; with a duplicate name, only the
     * later entry is kept.
     */
    private static final Map<String, Wrapper> WRAPPERS = new LinkedHashMap<>();
    /**
     * Per-thread selected name, where null means the default.
     */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    private static String defaultDataSource;

    public DynamicDataSource(Environment environment) {
        // Binding fails with ServiceException code 500 when af.datasource is absent.
        List<AfDataSourceConfig> configs = Binder.get(environment)
                .bind("af.datasource", Bindable.listOf(AfDataSourceConfig.class))
                .orElseThrow(() -> new ServiceException("未配置数据源[af.datasource]", 500));
        // The map is static, so entries left from any earlier construction are cleared first.
        WRAPPERS.clear();
        for (AfDataSourceConfig config : configs) {
            HikariDataSource dataSource = new HikariDataSource();
            dataSource.setPoolName(config.getName());
            dataSource.setJdbcUrl(config.getUrl());
            dataSource.setUsername(config.getUsername());
            dataSource.setPassword(config.getPassword());
            if (config.getDriverClassName() != null) {
                dataSource.setDriverClassName(config.getDriverClassName());
            }
            DbType dbType = DbType.valueOf(config.getUrl().split(":")[1]);
            WRAPPERS.put(config.getName(), new Wrapper(config, dataSource, dbType));
        }
        // The first entry becomes the default, so the list needs at least one item, since get(0)
        // throws on an empty list.
        defaultDataSource = configs.get(0).getName();
    }

    /**
     * 在指定数据源上执行，结束后恢复之前的选择
     *
     * @param name     数据源名称，为空时沿用当前数据源
     * @param supplier 业务方法
     * @return 业务方法的返回值
     */
    public static Object withDataSource(String name, Supplier<Object> supplier) {
        // A null name keeps the thread's current choice instead of resetting it to the default.
        if (name == null) {
            return supplier.get();
        }
        // An unknown name fails with ServiceException code 500 before any state changes.
        if (!WRAPPERS.containsKey(name)) {
            throw new ServiceException("数据源[" + name + "]不存在", 500);
        }
        String previous = CURRENT.get();
        CURRENT.set(name);
        try {
            return supplier.get();
        } finally {
            CURRENT.set(previous);
        }
    }

    /**
     * 在指定数据源上执行，结束后恢复之前的选择
     *
     * @param name     数据源名称，为空时沿用当前数据源
     * @param runnable 业务方法
     */
    public static void withDataSource(String name, Runnable runnable) {
        // Adapts the Runnable to the Supplier form, which returns null.
        withDataSource(name, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * @return 当前数据源名称，未选择时为默认数据源
     */
    public static String getDataSource() {
        String name = CURRENT.get();
        return name == null ? defaultDataSource : name;
    }

    public static DbType getDbType() {
        return getWrapper().getDbType();
    }

    public static Wrapper getWrapper() {
        return WRAPPERS.get(getDataSource());
    }

    /**
     * 数据源包装：配置、连接池与数据库类型
     */
    public static final class Wrapper {
        private final AfDataSourceConfig config;
        private final DataSource dataSource;
        private final DbType dbType;

        private Wrapper(AfDataSourceConfig config, DataSource dataSource, DbType dbType) {
            this.config = config;
            this.dataSource = dataSource;
            this.dbType = dbType;
        }

        public AfDataSourceConfig getConfig() {
            return config;
        }

        public DataSource getDataSource() {
            return dataSource;
        }

        public DbType getDbType() {
            return dbType;
        }
    }
}
