/*
 * Hands Hibernate one pooled Hikari data source per tenant, built on first request from the
 * tenant's DatabaseConfiguration and cached in a TenantLocal. Closing a tenant closes its pool,
 * shuts down an embedded H2 database, marks the tenant disabled and clears Hibernate's statistics
 * and second-level cache. A disabled tenant gets no new pool until enableDatasource lifts the
 * mark. The cache and the disabled set are only touched under the lock on datasources.
 */
package com.company.product.services.multitenancy.database;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.database.exception.DatabaseAccessNotPossibleForDisabledTenantException;
import com.company.product.services.multitenancy.database.exception.InvalidTenantIdentifierException;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.Utils;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.engine.jdbc.connections.spi.AbstractDataSourceBasedMultiTenantConnectionProviderImpl;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("applicationDatasourceProvider")
public class ApplicationDatasourceProvider extends AbstractDataSourceBasedMultiTenantConnectionProviderImpl {

    @Autowired
    private DatabaseManagementService databaseManagementService;
    @Autowired
    private BeanFactory beanFactory;

    private final TenantLocal<HikariDataSource> datasources = new TenantLocal<>();
    /**
     * Tenants closed by closeDatasource; selectDataSource builds no pool for them until
     * enableDatasource or deleteAllTenantInfoExcept drops the mark.
     */
    private final Set<String> disabledTenants = new HashSet<>();

    /**
     * Only lifts the mark; the pool is built lazily on the next selectDataSource call.
     */
    public void enableDatasource(String tid) {
        synchronized (datasources) {
            disabledTenants.remove(tid);
        }
    }

    /**
     * Closes every cached tenant missing from tidList, then drops the disabled marks of unlisted
     * tenants, including the marks closeDatasource has just set. A failed close is printed and the
     * loop continues. The lock is held throughout, so closeDatasource's two-second pause is paid
     * under it once for each closed pool.
     */
    public void deleteAllTenantInfoExcept(Collection<String> tidList) {
        synchronized (datasources) {
            Set<String> validTenants = new HashSet<>(tidList);
            Map<String, HikariDataSource> datasourcesCopy = datasources.getCopy();
            for (String tid : datasourcesCopy.keySet()) {
                if (!validTenants.contains(tid)) {
                    try {
                        closeDatasource(tid);
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            {
                Iterator<String> iterator = disabledTenants.iterator();
                while (iterator.hasNext()) {
                    String tid = iterator.next();
                    if (!validTenants.contains(tid)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * An embedded H2 database is shut down and the tenant is marked disabled even when no pool was
     * cached. Any failure, including one while clearing the Hibernate cache, is rethrown as
     * SQLException and skips the remaining steps.
     */
    public void closeDatasource(String tid) throws SQLException {
        try {
            boolean wasDestroyed = false;
            synchronized (datasources) {
                HikariDataSource ds = datasources.get(tid);
                if (ds != null) {
                    ds.close();
                    wasDestroyed = true;
                }
                DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
                if (dc.isEmbedded()) {
                    executeH2DatabaseShutdown(dc);
                }
                datasources.remove(tid);
                disabledTenants.add(tid);

                // try to clear hibernate cache
                SessionFactory sessionFactory = (SessionFactory) beanFactory.getBean("sessionFactory");
                // evictAllRegions empties every second-level cache region, not only this tenant's
                // entries.
                sessionFactory.getStatistics().clear();
                sessionFactory.getCache().evictAllRegions();
            }
            if (wasDestroyed) {
                // Paid only when a pool was actually closed, and outside this method's own lock.
                Utils.sleepPeacefully(2000);
            }
        } catch (Throwable t) {
            throw new SQLException(t);
        }
    }

    @Override
    protected DataSource selectAnyDataSource() {
        // Fixed identifier "0", which passes through the same disabled check and lazy creation as
        // any tenant.
        return selectDataSource("0");
    }

    /**
     * Null or empty ids fail with InvalidTenantIdentifierException, and a disabled tenant with no
     * cached pool fails with DatabaseAccessNotPossibleForDisabledTenantException. Lookup and
     * creation share one lock, so concurrent first calls for a tenant get the same pool.
     */
    @Override
    protected DataSource selectDataSource(String tid) {
        if (tid == null || tid.isEmpty()) {
            throw new InvalidTenantIdentifierException("cannot create datasource - invalid tenant identifier");
        }

        synchronized (datasources) {
            HikariDataSource ds = datasources.get(tid);
            if (ds == null) {
                if (disabledTenants.contains(tid)) {
                    throw new DatabaseAccessNotPossibleForDisabledTenantException("database access is impossible for disabled tenant \"" + tid + "\"");
                }

                ds = createDataSource(tid);
                datasources.set(tid, ds);
            }
            return ds;
        }
    }

    /**
     * Opens its own DriverManager connection with the configured credentials to issue SHUTDOWN.
     * Every failure, even on close, is only printed so that closing the tenant continues.
     */
    private void executeH2DatabaseShutdown(DatabaseConfiguration dc) {
        try {
            Connection conn = null;
            Statement statement = null;
            try {
                conn = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
                statement = conn.createStatement();
                statement.execute("SHUTDOWN");
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Configuration errors are rethrown as HibernateException naming the tenant, while
     * getConfigurationFor failures propagate unchanged.
     */
    private HikariDataSource createDataSource(String tid) {
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
        HikariDataSource ds = new HikariDataSource();
        try {
            ds.setJdbcUrl(dc.getUrl());
            ds.setDriverClassName(dc.getDriverClass());
            ds.setUsername(dc.getUser());
            ds.setPassword(dc.getPassword());

            // setup connection pool
            ds.setMinimumIdle(20);
            ds.setMaximumPoolSize(4096);
            ds.setIdleTimeout(3600);
            // Milliseconds: a caller waits up to two minutes for a free connection.
            ds.setConnectionTimeout(120_000);
            ds.addDataSourceProperty("cachePrepStmts", "false");
            ds.setConnectionTestQuery("SELECT 1;");

            return ds;
        } catch (Exception e) {
            e.printStackTrace();
            throw new HibernateException("cannot create datasource for tenant \"" + tid + "\": " + Utils.getDescription(e));
        }
    }

}
