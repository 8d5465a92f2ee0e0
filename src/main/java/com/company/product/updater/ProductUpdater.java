/*
 * Supplies the product-specific settings and checks that AbstractProductUpdater calls during an
 * update run, all aimed at the master tenant's database configuration (tenant id "0").
 * getInitialInfo hands over the product version, the multitenancy flag, a query that probes for an
 * EVENTS table, the updater Hibernate config path and two migration changelog resources. The busy
 * and compatibility checks pass at once in multitenancy mode or for an embedded database;
 * otherwise they pass fixed SQL against the SETTINGS table to DatabaseManagementService.
 * saveProductConfiguration writes the version and multitenancy settings and, on PostgreSQL, an
 * alive timestamp, while updateDatabaseConfigurationIfNeeded rewrites an old PostgreSQL dialect
 * name.
 */
package com.company.product.updater;

import com.company.product.PlatformConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;

import java.io.File;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class ProductUpdater extends AbstractProductUpdater {

    public ProductUpdater() {
        // The service built here goes to the base class; the methods below do all their database
        // work through the inherited databaseManagementService field.
        super(new DatabaseManagementService(new UserdataSettingsServiceImpl()));
    }

    @Override
    public void checkAndUpdate() {
        //make sure the userdata/temp folder exists
        new File("userdata/temp").mkdir();
        super.checkAndUpdate();
    }

    @Override
    protected boolean isMasterTenant(String tid) {
        return MultitenancyInfoService.isMasterTenant(tid);
    }

    @Override
    protected UpdaterInitialInfo getInitialInfo() {
        // The constructor takes its arguments in this order: version, multitenancy flag, master
        // tenant id, table probe query, Hibernate config, initial changelog, master changelog. The
        // probe matches both 'EVENTS' and 'events', so it finds the table in whichever case the
        // database stores names.
        return new UpdaterInitialInfo(
                VersionService.getProductVersion(),
                MultitenancyInfoService.isMultitenancyModeEnabled(),
                "0", //master tenant
                "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                "config/updater.hibernate.cfg.xml",
                "database-migration/db-initial-3.0.0.xml",
                "database-migration/db-changelog-master.xml");
    }

    @Override
    protected void setProductUpdated(boolean updated, String previousVersion) {
        VersionService.setProductUpdated(updated, previousVersion);
    }

    @Override
    protected boolean isDatabaseConnectionValid() throws DatabaseManagementServiceException {
        // Tests the master tenant's connection through the updater Hibernate config, with 60
        // passed to the service as given.
        return databaseManagementService.checkDatabaseConnection(
                createForMasterTenant(),
                "config/updater.hibernate.cfg.xml",
                60);
    }

    @Override
    protected boolean checkDatabaseBeingUsed() throws DatabaseManagementServiceException {
        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        DatabaseConfiguration dc = createForMasterTenant();
        // Multitenancy mode or an embedded database skips the check and reports true without
        // touching the database.
        if (multitenancyModeEnabled || dc.isEmbedded())
            return true;

        // The alive query returns the database's current epoch seconds next to the stored
        // 'system.product.alive' value in one row, so both times come from the database clock. The
        // limit comes from PlatformConstants.DB_ALIVE_IN_SECONDS.
        return databaseManagementService.checkDatabaseBeingUsed(
                dc,
                "config/updater.hibernate.cfg.xml",
                "select cast(extract(epoch from now()) as int), VALUE from SETTINGS where NAME = 'system.product.alive'",
                "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                PlatformConstants.DB_ALIVE_IN_SECONDS);
    }

    @Override
    protected boolean checkCompatibleDatabase() throws DatabaseManagementServiceException {
        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        ProductVersion version = VersionService.getProductVersion();
        // The master configuration is loaded before the early return, so a failure to load it
        // throws even in multitenancy mode.
        DatabaseConfiguration dc = createForMasterTenant();
        if (multitenancyModeEnabled || dc.isEmbedded()) {
            return true;
        }

        // multitenancyModeEnabled is always false here because the true case returned above. The
        // version, multitenancy and encryption-test settings are each read with their own query,
        // and the current encryption key is passed along with the encryption-test query.
        return databaseManagementService.checkCompatibleDatabase(
                dc,
                "config/updater.hibernate.cfg.xml",
                version.getVersion(),
                multitenancyModeEnabled,
                "select VALUE from SETTINGS where NAME = 'system.product.version'",
                "select VALUE from SETTINGS where NAME = 'system.mt'",
                "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                databaseManagementService.getDatabaseEncryptionKey(),
                "select VALUE from SETTINGS where NAME = 'system.encryption.test'");
    }

    @Override
    protected void saveProductConfiguration() throws DatabaseManagementServiceException {
        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        ProductVersion version = VersionService.getProductVersion();
        DatabaseConfiguration dc = createForMasterTenant();
        // The dialect is read before the multitenancy return, so it is fetched even when nothing
        // will be saved.
        String dialect = dc.getDialect();
        if (multitenancyModeEnabled) {
            return;
        }

        // Example: for version 5.6.0 the map holds system.product.version=5.6.0 and
        // system.mt=false; the multitenancy value is always "false" at this point.
        Map<String, String> properties = new HashMap<>();
        properties.put("system.product.version", version.getVersion());
        properties.put("system.mt", String.valueOf(multitenancyModeEnabled));

        databaseManagementService.saveProductConfiguration(
                dc,
                "config/updater.hibernate.cfg.xml",
                "update SETTINGS set VALUE = {1} where NAME = {0}",
                properties);

        // A Java switch on a String throws NullPointerException if getDialect returned null. The
        // settings above are already saved before an unsupported dialect throws here.
        switch (dialect) {
        // Only the PostgreSQL82 dialect stores the alive marker; the H2 case below does nothing.
        case "org.hibernate.dialect.PostgreSQL82Dialect":
            //store the current unix epoch as the alive marker
            databaseManagementService.runCustomUpdate(dc, null, "config/updater.hibernate.cfg.xml", connection -> {
                // Auto-commit makes the single UPDATE persist without an explicit commit.
                connection.setAutoCommit(true);

                try (Statement stmt = connection.createStatement()) {
                    // PostgreSQL folds the unquoted name Settings to lowercase, so it refers to
                    // the same table as SETTINGS elsewhere. The epoch comes from the database
                    // itself, which matches the alive query in checkDatabaseBeingUsed.
                    stmt.executeUpdate("update Settings set VALUE = cast(extract(epoch from now()) as int) "
                            + "where NAME = 'system.product.alive'");
                }
            });
            break;
        case "org.hibernate.dialect.H2Dialect":
            break;
        default:
            throw new DatabaseManagementServiceException("Unsupported hibernate dialect!");
        }

    }

    private DatabaseConfiguration createForMasterTenant() throws DatabaseManagementServiceException {
        // Tenant id "0" is the master tenant, as in getInitialInfo; every check and save in this
        // class goes through this configuration.
        return databaseManagementService.getConfigurationFor("0", true);
    }

    @Override
    protected void updateDatabaseConfigurationIfNeeded() {
        correctDatabaseDialect();
    }

    /**
     * Rewrites a stored PostgreSQLDialect name to PostgreSQL82Dialect; a null, empty, already-new
     * or other dialect is left untouched.
     */
    private void correctDatabaseDialect() {
        UserdataSettingsServiceImpl.setup();
        String dbDialect = databaseManagementService.getDatabaseDialect();
        String oldText = "org.hibernate.dialect.PostgreSQLDialect";
        String newText = "org.hibernate.dialect.PostgreSQL82Dialect";
        if (dbDialect == null || dbDialect.isEmpty()) {
            //we didn't get it...
        } else if (dbDialect.toLowerCase().contains(newText.toLowerCase())) {
            //all good!
        } else if (dbDialect.toLowerCase().contains(oldText.toLowerCase())) {
            //patch it
            try {
                // replace is case-sensitive and swaps every exact occurrence, keeping any text
                // around the class name.
                dbDialect = dbDialect.replace(oldText, newText);
                databaseManagementService.overwriteDatabaseDialect(dbDialect);
                logl7("database.dialect setting was patched with \"" + newText + "\". This is used for all tenants.");
            } catch (Exception e) {
                // A failure is printed and swallowed, so the update run carries on.
                e.printStackTrace();
            }
        }
    }


}
