/*
 * Switches the Hibernate session factory to match the configured dialect and opens, closes or
 * prunes tenant databases. Per-tenant pool work is delegated to ApplicationDatasourceProvider
 * after the tenant is checked through MultitenancyInfoService and DatabaseManagementService.
 * Failures of switching, enabling and closing reach callers as DatabaseControlServiceException.
 */
package com.company.product.services.multitenancy.database;

import com.company.product.constants.CommonConstants;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;

import java.sql.SQLException;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatabaseControlService {

    @Autowired
    private ApplicationDatasourceProvider applicationDatasourceProvider;
    @Autowired
    private DatabaseManagementService databaseManagementService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Picks the integration by the exact dialect class name from the user-data settings: the
     * PostgreSQL 8.2 name maps to the POSTGRESQL type, the H2 name to INTERNAL, and anything else
     * throws. A null dialect makes the switch throw NullPointerException, which is not wrapped.
     */
    public void setupSessionFactoryByDialect() throws DatabaseControlServiceException {
        String dialect = UserdataSettingsServiceImpl.getDatabaseDialect();
        switch (dialect) {
            case "org.hibernate.dialect.PostgreSQL82Dialect": { // postgres
                DatabaseTypeServiceIntegration postgresqlIntegration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class)
                        .get(CommonConstants.DATABASE_TYPE.POSTGRESQL);
                postgresqlIntegration.switchSessionFactory();
                break;
            }
            case "org.hibernate.dialect.H2Dialect": { // h2
                DatabaseTypeServiceIntegration h2Integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class)
                        .get(CommonConstants.DATABASE_TYPE.INTERNAL);
                h2Integration.switchSessionFactory();
                break;
            }
            default:
                throw new DatabaseControlServiceException("unsupported hibernate dialect");
        }
    }

    /**
     * Only lifts the disabled mark when the local database exists; no pool is opened here. The
     * refusals for remote tenants and missing databases are caught by the same catch, so callers
     * get a DatabaseControlServiceException wrapping the original one.
     */
    public void enableDatabaseIfExists(String tid) throws DatabaseControlServiceException {
        try {
            if (MultitenancyInfoService.isRemoteTenant(tid)) {
                throw new DatabaseControlServiceException("local database is not supported for remote tenants");
            }
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
            if (!dc.isDatabaseExists()) {
                throw new DatabaseControlServiceException(Lang.get("service.db.enable.not.exist"));
            }
            applicationDatasourceProvider.enableDatasource(tid);
        } catch (Throwable t) {
            throw new DatabaseControlServiceException(t);
        }
    }

    /**
     * Also marks the tenant disabled, so later access fails until enableDatabaseIfExists runs.
     */
    public void closeDatabase(String tid) throws DatabaseControlServiceException {
        try {
            applicationDatasourceProvider.closeDatasource(tid);
        } catch (SQLException ex) {
            throw new DatabaseControlServiceException(ex);
        }
    }

    /**
     * Close failures for unlisted tenants are printed, not thrown.
     */
    public void closeAllDatabaseExcept(Collection<String> tidList) {
        applicationDatasourceProvider.deleteAllTenantInfoExcept(tidList);
    }

}
