/*
 * Chooses the Hibernate dialect from connection metadata. The ClickHouse and Dm database names are
 * checked first by substring. Next, the Database enum is scanned in order: SQL Server picks a 2008
 * or 2016 dialect by major version, Oracle is chosen by a version-string prefix, and PostgreSQL
 * yields the openGauss dialect when the metadata class names openGauss. Any other entry uses its
 * own matching. When nothing matches, a 506 ServiceException names the current data source.
 */
package com.af.v4.system.common.jpa.dialect;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;

import org.hibernate.dialect.Database;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.DmDialect;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolver;

public final class MyDialectResolver implements DialectResolver {
	@Override
	public Dialect resolveDialect(DialectResolutionInfo info) {
		// The substring checks are case-sensitive and run before the enum scan, so they take
		// priority over any entry that would also match.
		if (info.getDatabaseName().contains("ClickHouse")) {
			return new MyClickHouseDialect();
		}

		// 解析达梦数据库
		if (info.getDatabaseName().contains("Dm")) {
			return new DmDialect();
		}

		for (Database database : Database.values()) {
			if (database == Database.SQLSERVER) {
				if (!database.matchesResolutionInfo(info)) {
					continue;
				}
				// Major version 10 or lower gets the 2008 dialect; for example, version 15 gets
				// the 2016 dialect.
				if (info.getDatabaseMajorVersion() <= 10) {
					return new SQLServer2008Dialect();
				}
				return new SQLServer2016Dialect();
			} else if (database == Database.ORACLE) {
				// This branch never calls matchesResolutionInfo; only the version-string prefix
				// decides.
				if (info.getDatabaseVersion().startsWith("Oracle Database")) {
					return new Oracle11Dialect();
				}
			} else if (database == Database.POSTGRESQL) {
				if (info.getDatabaseMetadata().toString().contains("org.opengauss")) {
					return new MyOpenGaussDialect();
				}
				if (database.matchesResolutionInfo(info)) {
					return database.createDialect(info);
				}
			} else {
				if (database.matchesResolutionInfo(info)) {
					return database.createDialect(info);
				}
			}
		}

		throw new ServiceException("数据源[" + DynamicDataSource.getDataSource() + "]方言不支持！", 506);
	}
}
