/*
 * Carries a query's data source name, page number, page size and named parameters. Values are
 * collected on the nested Builder and copied into final fields by build. The parameter JSONObject
 * itself is handed over by reference, so the built object and its builder share it.
 */
package com.af.v4.system.common.jpa.utils;

import com.af.v4.system.common.core.proxy.jpa.IQueryParamsProxy;

import org.json.JSONObject;

/**
 * 查询参数：数据源、分页与命名参数
 */
public class QueryParams implements IQueryParamsProxy {

    private final String dataSource;
    private final Integer pageNo;
    private final Integer pageSize;
    private final JSONObject parameterList;

    private QueryParams(Builder builder) {
        this.dataSource = builder.dataSource;
        this.pageNo = builder.pageNo;
        this.pageSize = builder.pageSize;
        // The builder's JSONObject is taken by reference, so calling addParameter on the same
        // builder after build also changes this instance's parameters.
        this.parameterList = builder.parameterList;
    }

    @Override
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public Integer getPageNo() {
        return pageNo;
    }

    @Override
    public Integer getPageSize() {
        return pageSize;
    }

    @Override
    public JSONObject getParameterList() {
        return parameterList;
    }

    @Override
    public String toString() {
        return "{dataSource=" + dataSource + ", pageNo=" + pageNo + ", pageSize=" + pageSize
                + ", parameterList=" + parameterList + "}";
    }

    public static class Builder {
        private String dataSource;
        /**
         * Page fields are boxed and stay null unless set.
         */
        private Integer pageNo;
        private Integer pageSize;
        /**
         * Starts as an empty object, so a built instance never has null parameters.
         */
        private JSONObject parameterList = new JSONObject();

        public Builder dataSource(String dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder pageNo(Integer pageNo) {
            this.pageNo = pageNo;
            return this;
        }

        public Builder pageSize(Integer pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder addParameter(String name, Object value) {
            this.parameterList.put(name, value);
            return this;
        }

        public boolean hasParameter(String name) {
            return this.parameterList.has(name);
        }

        /**
         * 设置全部命名参数（复制一份，与来源互不影响）
         */
        public Builder parameterList(JSONObject parameterList) {
            // Only top-level entries are copied; nested JSONObject or JSONArray values are still
            // shared with the source. Any parameters added earlier on this builder are discarded.
            this.parameterList = new JSONObject();
            parameterList.keySet().forEach(name -> this.parameterList.put(name, parameterList.get(name)));
            return this;
        }

        public QueryParams build() {
            return new QueryParams(this);
        }
    }
}
