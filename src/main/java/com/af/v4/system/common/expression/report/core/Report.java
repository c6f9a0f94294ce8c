/*
 * Parses a report definition in JSON into its SQL entries and a render expression. It keeps the
 * caller's parameter object as the variables that render evaluates against.
 */
package com.af.v4.system.common.expression.report.core;

import com.af.v4.system.common.expression.core.Program;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 报表：源码为 {"sqls":[{"name","sql","param"}], "render":"表达式"}
 */
public class Report {

    public List<Sql> sqls = new ArrayList<>();

    public JSONObject vars;

    private final String render;

    public Report(String source, JSONObject params) {
        JSONObject json = new JSONObject(source);
        JSONArray items = json.getJSONArray("sqls");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Each entry needs string name, sql and param values, otherwise getString throws
            // JSONException.
            sqls.add(new Sql(item.getString("name"), item.getString("sql"), item.getString("param")));
        }
        this.render = json.getString("render");
        // Keeps the params reference itself, so values later put into it are visible to render.
        this.vars = params;
    }

    /**
     * 以变量（已含各SQL的结果）求值渲染表达式
     *
     * @return 渲染结果
     */
    public Object render() {
        // Parses the render expression again on each call.
        return new Program(render).parse().invoke(vars);
    }
}
