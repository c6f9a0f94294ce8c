/*
 * Read-only view of query options: the data source name, the paging numbers and the named
 * parameters.
 */
package com.af.v4.system.common.core.proxy.jpa;

import org.json.JSONObject;

/**
 * 查询参数
 */
public interface IQueryParamsProxy {

    String getDataSource();

    Integer getPageNo();

    Integer getPageSize();

    JSONObject getParameterList();
}
