/*
 * Plain bean bound from one item of the af.datasource list, which DynamicDataSource turns into a
 * named Hikari pool.
 */
package com.af.v4.system.common.datasource.config;

/**
 * 单个数据源的配置，绑定自应用配置 af.datasource 列表，第一项为默认数据源
 */
public class AfDataSourceConfig {

    /**
     * 数据源名称
     */
    private String name;

    /**
     * JDBC连接地址
     */
    private String url;

    private String username;

    private String password;

    /**
     * 驱动类名，为空时由连接地址推断
     */
    private String driverClassName;

    /**
     * Also serves as the Hikari pool name and as the key that withDataSource looks up.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * DynamicDataSource calls setDriverClassName only when this value is non-null.
     */
    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }
}
