/*
 * Hibernate dialect built with fixed database version 8.
 */
package org.hibernate.dialect;

/**
 * 替身（stand-in）：达梦数据库的Hibernate方言由达梦的驱动包提供，公共仓库中没有。
 * 此类只为让 MyDialectResolver 编译和选择达梦方言，本机不运行达梦数据库。
 */
public class DmDialect extends Dialect {

    public DmDialect() {
        super(DatabaseVersion.make(8));
    }
}
