/*
 * Implements the database-type contract for H2, where eleven operations are unsupported and throw
 * a RuntimeException and the two checks simply return true. Switch, migrate and the state query
 * are delegated to the injected SwitchDatabaseOperation and MigrateH2ToPostgreSQLOperation beans,
 * so the state returned comes from SwitchDatabaseOperation. switchSessionFactory repoints the
 * shared transaction manager and dynamic session factory at the H2 session factory.
 */
package com.company.product.services.externaldatabase.core.integration.h2;

import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.externaldatabase.core.operation.MigrateH2ToPostgreSQLOperation;
import com.company.product.services.externaldatabase.core.operation.SwitchDatabaseOperation;
import com.company.product.utils.hibernate.date.DynamicSessionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionManager;

@Service
public class H2ServiceIntegration implements DatabaseTypeServiceIntegration {

    /**
     * The application-wide session factory. switchSessionFactory casts it to
     * DynamicSessionFactory, so the bean qualified sessionFactory must be that type or the cast
     * throws ClassCastException.
     */
    @Autowired
    @Qualifier(value = "sessionFactory")
    protected SessionFactory sessionFactory;

    /**
     * Also cast when switching, to HibernateTransactionManager, so any other TransactionManager
     * type fails at that call.
     */
    @Autowired
    @Qualifier(value = "transactionManager")
    protected TransactionManager transactionManager;

    /**
     * Installed into both beans above by switchSessionFactory.
     */
    @Autowired
    @Qualifier(value = "h2SessionFactory")
    protected SessionFactory h2SessionFactory;

    @Autowired
    private MigrateH2ToPostgreSQLOperation migrateH2ToPostgreSQLOperation;

    @Autowired
    private SwitchDatabaseOperation switchDatabaseOperation;

    @Override
    public String getDefaultDatabaseUrl(String serverUrl) {
        // RuntimeException is unchecked, so callers get no compile-time warning and a call that
        // reaches this fails at run time.
        throw new RuntimeException("Not supported!");
    }

    @Override
    public boolean checkSupportedVersion(Connection connection) throws SQLException {
        // Always true: no version check is done and the connection is not used.
        return true;
    }

    @Override
    public boolean canCreateDatabase(Connection connection, String databaseName) throws SQLException {
        // Always true without touching the connection or the name, so any database name passes
        // this check.
        return true;
    }

    @Override
    public boolean checkExistingDatabaseName(Connection connection, String databaseName) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void updateProductAlive(Connection connection) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void createNewDatabase(Connection connection, String databaseName) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void cleanupDatabase(Connection connection) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void exportDatabaseToDumpFolder(Connection connection, String backupLocation) throws SQLException, IOException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void prepareImportDatabase(Connection connection, String databaseName) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void importDatabaseFromDumpFolder(Connection connection, String backupLocation) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void commitImportDatabase(Connection connection, String databaseName, String databaseUser) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void cleanupImportDatabase(Connection connection, String databaseName) throws SQLException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void saveDatabaseSettings(String url, String databaseName, String username, String password) throws ExternalDatabaseServiceException {
        // Settings cannot be saved here; like the other unsupported calls, this throws an
        // unchecked exception rather than the declared ExternalDatabaseServiceException.
        throw new RuntimeException("Not supported!");
    }

    @Override
    public SwitchDatabaseState getSwitchDatabaseState() {
        // Delegates, so the state comes from SwitchDatabaseOperation; this class keeps none of its
        // own.
        return switchDatabaseOperation.getSwitchDatabaseState();
    }

    @Override
    public void switchDatabase(SwitchDatabaseRequest request) throws ExternalDatabaseServiceException {
        switchDatabaseOperation.run(request);
    }

    @Override
    public void migrateDatabase(MigrateDatabaseRequest request) throws ExternalDatabaseServiceException {
        // Migration always goes through MigrateH2ToPostgreSQLOperation, whatever the request
        // holds.
        migrateH2ToPostgreSQLOperation.run(request);
    }

    @Override
    public void switchSessionFactory() {
        ((HibernateTransactionManager)transactionManager).setSessionFactory(h2SessionFactory);
        ((DynamicSessionFactory)sessionFactory).setTargetSessionFactory(h2SessionFactory);
    }

}
