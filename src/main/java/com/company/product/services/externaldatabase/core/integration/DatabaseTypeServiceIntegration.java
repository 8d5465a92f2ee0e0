/*
 * Contract a database-type implementation fulfils so callers can use it through one API. It covers
 * JDBC-level checks and actions on a given Connection, dump export and a staged import, and saving
 * connection settings. It also runs a switch or migration, reports its SwitchDatabaseState and
 * repoints the session factory. JDBC work may throw SQLException, and settings, switch and migrate
 * declare ExternalDatabaseServiceException.
 */
package com.company.product.services.externaldatabase.core.integration;

import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseTypeServiceIntegration {

    /**
     * Builds a URL from the given server URL; an implementation may refuse, as the H2 one does
     * with a RuntimeException.
     */
    String getDefaultDatabaseUrl(String serverUrl);

    boolean checkSupportedVersion(Connection connection) throws SQLException;

    boolean canCreateDatabase(Connection connection, String databaseName) throws SQLException;

    boolean checkExistingDatabaseName(Connection connection, String databaseName) throws SQLException;

    void updateProductAlive(Connection connection) throws SQLException;

    void createNewDatabase(Connection connection, String databaseName) throws SQLException;

    void cleanupDatabase(Connection connection) throws SQLException;

    void exportDatabaseToDumpFolder(Connection connection, String backupLocation) throws SQLException, IOException;

    /**
     * The import is split into prepare, import from the dump folder, commit with a database user,
     * and cleanup. Each step takes the connection plus the name or dump location it needs.
     */
    void prepareImportDatabase(Connection connection, String databaseName) throws SQLException;

    void importDatabaseFromDumpFolder(Connection connection, String backupLocation) throws SQLException;

    void commitImportDatabase(Connection connection, String databaseName, String databaseUser) throws SQLException;

    void cleanupImportDatabase(Connection connection, String databaseName) throws SQLException;

    void saveDatabaseSettings(String url, String databaseName, String username, String password) throws ExternalDatabaseServiceException;

    SwitchDatabaseState getSwitchDatabaseState();

    void switchDatabase(SwitchDatabaseRequest request) throws ExternalDatabaseServiceException;

    void migrateDatabase(MigrateDatabaseRequest request) throws ExternalDatabaseServiceException;

    void switchSessionFactory();

}
