/*
 * Reads the master tenant's configuration to tell embedded H2 from external PostgreSQL, and
 * carries out the data steps of a switch. exportDatabase writes a tenant database into a folder,
 * createEmptyDatabase empties or creates a target, and importDatabase reads a folder back.
 * Embedded databases use H2's Script and RunScript with the SQL file EXPORT_FILE. External ones go
 * through the DatabaseTypeServiceIntegration for their type, over a connection to the server's
 * default database. An import reads only what the export of the same kind wrote.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.h2.tools.RunScript;
import org.h2.tools.Script;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Which database the product uses (the embedded one or an external PostgreSQL server), and the
 * database steps of a switch: exporting a tenant database and preparing an empty one.
 */
@Service
public class ExternalDatabaseService {

    /**
     * File of the SQL script an export writes into its folder.
     */
    public static final String EXPORT_FILE = "database.sql";

    /**
     * Supplies each tenant's database configuration. Here tenant "0" with true is read as the
     * master tenant.
     */
    @Autowired
    private DatabaseManagementService databaseManagementService;

    /**
     * Finds the DatabaseTypeServiceIntegration registered for a database type.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Logs the type, host and database name in use. For the embedded database the host is unset
     * and the name is the H2 database path.
     */
    public void initialize() {
        DatabaseSettings settings = getCurrentDatabaseSettings();
        alerter.l7info("services.externaldatabase.current", settings.getType(), settings.getHost(), settings.getDatabaseName());
    }

    /**
     * The answer depends only on the master tenant's configuration.
     */
    public boolean isExternalDatabaseUsed() {
        return !databaseManagementService.getConfigurationFor("0", true).isEmbedded();
    }

    /**
     * Settings of the master tenant database, without the password.
     */
    public DatabaseSettings getCurrentDatabaseSettings() {
        // The embedded case reports only the type, with the database path as its name. The
        // external case parses the JDBC URL and adds the user.
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
        if (dc.isEmbedded()) {
            return new DatabaseSettings().setType(CommonConstants.DATABASE_TYPE.INTERNAL).setDatabaseName(dc.getDatabasePath());
        }
        return toSettings(dc).setUsername(dc.getUser());
    }

    /**
     * Makes the database of the configuration exist and be empty: an embedded database is deleted
     * (it is created again when first opened), an external one is created on its server.
     */
    public void createEmptyDatabase(DatabaseConfiguration dc) throws ExternalDatabaseServiceException {
        try {
            if (dc.isEmbedded()) {
                File file = dc.getH2DatabaseFile();
                if (file != null) {
                    // deleteQuietly does not throw on a missing file or a failed delete, so a
                    // leftover file is not reported here.
                    FileUtils.deleteQuietly(file);
                }
                return;
            }
            DatabaseSettings settings = toSettings(dc);
            DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
            String serverUrl = dc.getUrl().substring(0, dc.getUrl().lastIndexOf('/') + 1);
            try (Connection connection = DriverManager.getConnection(integration.getDefaultDatabaseUrl(serverUrl), dc.getUser(), dc.getPassword())) {
                // An existing database is emptied instead of created, so either way the configured
                // name ends up as an empty database.
                if (integration.checkExistingDatabaseName(connection, settings.getDatabaseName())) {
                    integration.cleanupDatabase(connection);
                } else {
                    integration.createNewDatabase(connection, settings.getDatabaseName());
                }
            }
        } catch (Exception e) {
            // Every failure, SQL and I/O included, is wrapped so callers handle one exception
            // type.
            throw new ExternalDatabaseServiceException(e);
        }
    }

    /**
     * Writes the tenant's database into the folder: an embedded database as the SQL script
     * {@value #EXPORT_FILE}, an external one as the dump of its server.
     */
    public void exportDatabase(String path, String tid) throws ExternalDatabaseServiceException {
        try {
            // A master tenant is looked up as master; any other tenant by its id alone.
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
            if (dc.isEmbedded()) {
                // H2's Script writes the whole database as SQL into EXPORT_FILE inside the folder,
                // with empty option strings.
                Script.process(dc.getUrl(), dc.getUser(), dc.getPassword(), new File(path, EXPORT_FILE).getPath(), "", "");
                return;
            }
            // This is always the PostgreSQL integration, the only external type toSettings
            // produces.
            DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class)
                    .get(CommonConstants.DATABASE_TYPE.POSTGRESQL);
            // Connects to the tenant database itself, unlike create and import, which connect to
            // the server's default database.
            try (Connection connection = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword())) {
                integration.exportDatabaseToDumpFolder(connection, path);
            }
        } catch (Exception e) {
            throw new ExternalDatabaseServiceException(e);
        }
    }

    /**
     * Replaces the tenant's database with what {@link #exportDatabase(String, String)} wrote into
     * the folder. An external database is imported next to the current one and takes its place
     * only when the import succeeded.
     */
    public void importDatabase(String path, String tid) throws ExternalDatabaseServiceException {
        try {
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
            if (dc.isEmbedded()) {
                try (Connection connection = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
                     Statement statement = connection.createStatement()) {
                    // Everything in the H2 database is dropped first so the script, which
                    // recreates the objects, does not meet existing ones. If the script then
                    // fails, the old data is already gone.
                    statement.execute("DROP ALL OBJECTS");
                }
                // The false flag stops the script at its first failing statement, which surfaces
                // here as an exception.
                RunScript.execute(dc.getUrl(), dc.getUser(), dc.getPassword(), new File(path, EXPORT_FILE).getPath(), null, false);
                return;
            }
            DatabaseSettings settings = toSettings(dc);
            DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
            String serverUrl = dc.getUrl().substring(0, dc.getUrl().lastIndexOf('/') + 1);
            try (Connection connection = DriverManager.getConnection(integration.getDefaultDatabaseUrl(serverUrl), dc.getUser(), dc.getPassword())) {
                // Prepare, import and commit must run in this order on one connection. A failure
                // in the import or the commit runs cleanupImportDatabase and rethrows the original
                // exception, which the outer catch wraps.
                integration.prepareImportDatabase(connection, settings.getDatabaseName());
                try {
                    integration.importDatabaseFromDumpFolder(connection, path);
                    integration.commitImportDatabase(connection, settings.getDatabaseName(), dc.getUser());
                } catch (Exception e) {
                    integration.cleanupImportDatabase(connection, settings.getDatabaseName());
                    throw e;
                }
            }
        } catch (Exception e) {
            throw new ExternalDatabaseServiceException(e);
        }
    }

    /**
     * Server, port and database of an external database URL (jdbc:postgresql://host:port/database).
     */
    private static DatabaseSettings toSettings(DatabaseConfiguration dc) {
        URI uri = URI.create(dc.getUrl().substring("jdbc:".length()));
        String path = uri.getPath() == null ? "" : uri.getPath();
        // getPort returns -1 when the URL has no port, and that is stored as null. The leading
        // slash of the path is removed to get the database name.
        return new DatabaseSettings().setType(CommonConstants.DATABASE_TYPE.POSTGRESQL).setHost(uri.getHost())
                .setPort(uri.getPort() < 0 ? null : uri.getPort()).setDatabaseName(path.startsWith("/") ? path.substring(1) : path);
    }
}
