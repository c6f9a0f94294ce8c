/*
 * Rewrites each native SQL statement through the current data source type's dialect translator,
 * except on SQL Server, then logs the statement and returns it to Hibernate for execution.
 */
package com.af.v4.system.common.jpa.action;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.enums.DbType;

import org.hibernate.resource.jdbc.spi.StatementInspector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MonitorInterceptor implements StatementInspector {

	private static final Logger log = LoggerFactory.getLogger(MonitorInterceptor.class);

	@Override
	public String inspect(String sql) {
		if (DynamicDataSource.getDbType() != DbType.sqlserver) {
			sql = DynamicDataSource.getDbType().dialect.trans(sql);
		}

		log.info("执行原生SQL：{\n{}\n}", sql);
		return sql;
	}

}
