/*
 * Runs a named report: it loads the report's resource, adds environment values, the resource's
 * JSON parameters and plugin entries to the caller's parameters, then builds a Report from the
 * source. Each SQL's query result is added to the report variables in turn before the report
 * renders its output.
 */
package com.af.v4.system.common.report.service;

import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.expression.core.Delegate;
import com.af.v4.system.common.expression.core.Program;
import com.af.v4.system.common.expression.report.core.Report;
import com.af.v4.system.common.expression.report.core.Sql;
import com.af.v4.system.common.jpa.service.SqlService;
import com.af.v4.system.common.resource.mapper.PluginMapper;
import com.af.v4.system.common.resource.mapper.ReportMapper;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class ReportService {

    private final static Logger LOGGER = LoggerFactory.getLogger(ReportService.class);
    private final ApplicationService applicationService;
    private final ReportMapper reportMapper;
    private final SqlService sqlService;

    public ReportService(ApplicationService applicationService, ReportMapper reportMapper, SqlService sqlService) {
        this.applicationService = applicationService;
        this.reportMapper = reportMapper;
        this.sqlService = sqlService;
    }

    public Object run(String reportName, JSONObject params) {
        ReportMapper.ReportResource resource = reportMapper.getResource(reportName);
        String name = resource.getAlias();
        String path = resource.getPath();
        LOGGER.info("执行Report[{}]，path：{}", name, path);
        String source = resource.getSource();
        // This writes into the caller's JSONObject, so the caller sees the added keys afterwards.
        params.put("ENV", applicationService.getValues());
        params.put("RESOURCE", resource.getJsonParams());
        // Plugin entries are added last, so a plugin key named ENV or RESOURCE would replace the
        // values set above.
        SpringUtils.getBean(PluginMapper.class).getPluginMap().forEach(params::put);
        Report report = new Report(source, params);
        return runExpression(report);
    }


    public Object runExpression(Report report) {
        // Evaluate each SQL's parameter expression against the report variables,
        // run the query and store its result under the SQL's name for rendering
        for (Sql item : report.sqls) {
            Program proc = new Program(item.param);
            Delegate delegate = proc.parse();
            // The parameter expression must yield a JSONObject, or the cast throws
            // ClassCastException.
            JSONObject json = (JSONObject) delegate.invoke(report.vars);
            Object ret = this.sqlService.query(item.sql, json);
            // Because the loop runs in list order, later SQL expressions can read the results of
            // earlier SQLs.
            report.vars.put(item.name, ret);
        }
        return report.render();
    }
}
