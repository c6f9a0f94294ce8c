/*
 * Keeps one Hibernate SessionFactory per data source name, built on first use from that source's
 * pool, and hands out the current session for whichever source the thread has selected. Only the
 * default source's factory backs the primary transaction manager. Factories for the other sources
 * permit updates outside a transaction.
 */
package com.af.v4.system.common.jpa.session;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.action.MonitorInterceptor;
import com.af.v4.system.common.jpa.dialect.MyDialectResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.stereotype.Component;

/**
 * 会话池：每个数据源一个原生Hibernate SessionFactory
 */
@Component
public class SessionPool {

    private final Map<String, SessionFactory> sessionFactories = new ConcurrentHashMap<>();
    private final MonitorInterceptor monitorInterceptor;
    private final String defaultDataSource;

    /**
     * Taking DynamicDataSource as a parameter makes Spring construct it first, so its static state
     * is filled before getDataSource is read.
     */
    public SessionPool(DynamicDataSource dynamicDataSource, MonitorInterceptor monitorInterceptor) {
        this.monitorInterceptor = monitorInterceptor;
        // 启动时线程未选择数据源，取到的即为默认数据源
        this.defaultDataSource = DynamicDataSource.getDataSource();
    }

    /**
     * 默认数据源的事务管理器，@Transactional 的工作在其上提交或回滚
     */
    @Bean
    @Primary
    public HibernateTransactionManager transactionManager() {
        // Runs during startup, when no thread selection exists, so the factory built here belongs
        // to the default data source.
        return new HibernateTransactionManager(getSessionFactory());
    }

    /**
     * 获取当前数据源的当前会话
     *
     * @return Session
     */
    public Session getSession() {
        return getSessionFactory().getCurrentSession();
    }

    private SessionFactory getSessionFactory() {
        // computeIfAbsent builds at most one factory per name, and the key comes from the thread's
        // selection at call time.
        return sessionFactories.computeIfAbsent(DynamicDataSource.getDataSource(), this::buildSessionFactory);
    }

    private SessionFactory buildSessionFactory(String name) {
        // getWrapper reads the same thread selection that produced name, so the pool matches the
        // key being built.
        LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(DynamicDataSource.getWrapper().getDataSource());
        builder.setProperty("hibernate.dialect_resolvers", MyDialectResolver.class.getName());
        // Every statement prepared through this factory is passed to monitorInterceptor.
        builder.setStatementInspector(monitorInterceptor);
        if (!name.equals(defaultDataSource)) {
            // 其他数据源不受事务管理器管理，语句立即生效
            builder.setProperty("hibernate.allow_update_outside_transaction", "true");
        }
        return builder.buildSessionFactory();
    }
}
