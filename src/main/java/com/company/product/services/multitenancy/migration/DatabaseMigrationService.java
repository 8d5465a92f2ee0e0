/*
 * Migration module that moves tenant databases in and out of an export bundle. For export,
 * configurations are chosen by tenant mode; embedded H2 files are zipped directly, while external
 * databases are dumped into a temporary folder whose files are then zipped under the tenant's
 * target path. For import, validate first requires the bundle's multitenancy flag to match this
 * installation. Each tenant in the bundle is then closed, its data replaced from the zip, its
 * schema updated through Liquibase scripts, and the tenant re-enabled. Afterwards the databases of
 * tenants absent from the bundle are closed.
 */
package com.company.product.services.multitenancy.migration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.database.DatabaseControlService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.interfaces.AbstractProductMigration;
import com.company.product.services.util.maintenance.core.interfaces.ExportBundleInvalidException;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DatabaseMigrationService extends AbstractProductMigration {

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    @Autowired
    private DatabaseControlService databaseControlService;
    @Autowired
    private DatabaseManagementService databaseManagementService;
    @Autowired
    private ExternalDatabaseService externalDatabaseService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Key shared by collectExportData and exportTo for passing the configuration list through the
     * call state.
     */
    private static final String CONFIG_ENTRY = "config";

    public DatabaseMigrationService() {

    }

    @Override
    public BigInteger estimateSize() throws IOException {
        try {
            List<DatabaseConfiguration> databaseConfigurationList = getDatabaseConfigurations();

            BigInteger totalSize = BigInteger.valueOf(0L);

            for (DatabaseConfiguration dc : databaseConfigurationList) {
                if (dc.isEmbedded()) {
                    File file = dc.getH2DatabaseFile();
                    totalSize = totalSize.add(BigInteger.valueOf(file.length()));
                }
            }

            return totalSize;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    @Override
    public MigrationCallState collectExportData() throws IOException {
        // exportTo reads the list back under CONFIG_ENTRY, so this must fill the state before
        // exportTo is called with it.
        try {
            List<DatabaseConfiguration> databaseConfigurationList = getDatabaseConfigurations();
            MigrationCallState state = new MigrationCallState();
            state.getStateEntries().put(DatabaseMigrationService.CONFIG_ENTRY, databaseConfigurationList);

            return state;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    @Override
    public void exportTo(ZipOutputStream zos, MigrationCallState state) throws Exception {
        // Unchecked cast that relies on collectExportData having stored a List of configurations
        // under this key.
        List<DatabaseConfiguration> databaseConfigurationList = (List<DatabaseConfiguration>) state.getStateEntries().get(DatabaseMigrationService.CONFIG_ENTRY);
        for (DatabaseConfiguration dc : databaseConfigurationList) {
            if (dc.isEmbedded()) {
                File file = dc.getH2DatabaseFile();
                String tid = dc.getTid();
                String path = getTargetPath(tid);
                // The H2 file is stored under the path getTargetPath returns for the tenant id.
                ZipUtils.addFileToZip(zos, file, path, null, null, false);
            } else {
                String tid = dc.getTid();
                String pathInZip = getTargetPath(tid);
                // A relative path, resolved against the working directory; import uses the same
                // folder name.
                String path = "externaldbdump";
                File folder = new File(path);
                // the dump folder is created empty and removed after export
                if (!folder.exists()) {
                    folder.mkdir();
                } else {
                    FileUtils.cleanDirectory(folder);
                }
                try {
                    externalDatabaseService.exportDatabase(path, tid);
                    File filesDir = new File(path);
                    if (filesDir.exists() && filesDir.isDirectory() && filesDir.canRead()) {
                        Collection<File> files = FileUtils.listFiles(filesDir, null, true);
                        // An empty dump adds nothing to the zip for this tenant.
                        if(files.size() != 0) {
                            ZipUtils.addFilesToZip(zos, files, pathInZip, null, true);
                        }
                    }
                } finally {
                    // The dump folder is deleted even when the export or zipping throws.
                    FileUtils.deleteDirectory(folder);
                }
            }

        }
    }

    @Override
    public void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException {
        // Throws when the bundle and the installation disagree on multitenancy, in either
        // direction.
        boolean isMtEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        if(isMtEnabled) {
            if (!metadata.getMtEnabled()) {
                throw new ExportBundleInvalidException(Lang.get("services.migration.database.invalid.not.mt"));
            }
        } else {
            if (metadata.getMtEnabled()) {
                throw new ExportBundleInvalidException(Lang.get("services.migration.database.invalid.mt"));
            }
        }

    }

    @Override
    public void importFrom(ZipFile zipFile, ExportBundleMetadata metadata) {
        // Tenants are imported one by one; if one throws, the later tenants are not imported and
        // the other databases are not closed.
        List<String> tenants = metadata.getTenantsPresent();

        for (String tid : tenants) {
            importTenant(zipFile, tid, metadata);
        }

        // Runs after all imports so that only databases of tenants outside the bundle are closed.
        databaseControlService.closeAllDatabaseExcept(tenants);
    }

    private void importTenant(ZipFile zipFile, String tid, ExportBundleMetadata metadata) {
        try {
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
            // A missing type falls back to INTERNAL; an unknown name makes valueOf throw
            // IllegalArgumentException, which the catch below logs and rethrows.
            CommonConstants.DATABASE_TYPE databaseType = metadata.getDatabaseType() == null ? CommonConstants.DATABASE_TYPE.INTERNAL : CommonConstants.DATABASE_TYPE.valueOf(metadata.getDatabaseType());
            // The integration is looked up before any data changes but is used only for the master
            // tenant at the end.
            DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(databaseType);
            // the database is closed before its data is replaced
            databaseControlService.closeDatabase(tid);
            if (dc.isEmbedded()) {
                File currentDb = dc.getH2DatabaseFile();
                String fileName = currentDb.getName();
                // The zip entry is found by tenant and by the current file's name, so the
                // extracted file overwrites the current database file in place.
                ZipEntry migrationDb = getEntry(zipFile, tid, fileName);
                ZipUtils.extractFile(zipFile, migrationDb, currentDb);
            } else {
                File folder = new File("externaldbdump");
                // the dump folder is created empty and removed after import
                if (!folder.exists()) {
                    folder.mkdir();
                } else {
                    FileUtils.cleanDirectory(folder);
                }
                try {
                    String migrationDb = getTargetPath(tid);
                    ZipUtils.extractDirectory(zipFile, migrationDb, folder);
                    // The folder name passed here must match the folder the dump was extracted
                    // into.
                    externalDatabaseService.importDatabase("externaldbdump", tid);
                } finally {
                    FileUtils.deleteDirectory(folder);
                }
            }

            // The configuration is read again after the data has been replaced, so the scripts run
            // against the imported database.
            dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
            // Changeset tracking is enabled, and the empty check looks for an events table in
            // either letter case.
            RunScriptsRequest request = new RunScriptsRequest()
                    .setDc(dc)
                    .setTrackUpdateChangesets(true)
                    .setConfigPath("config/updater.hibernate.cfg.xml")
                    .setEmptyCheckQuery("select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'")
                    .setCurrentBuild(VersionService.getProductVersion().getBuild())
                    .setInitialDbSchemaPath("database-migration/db-initial-3.0.0.xml")
                    .setChangelogDbSchemaPath("database-migration/db-changelog-master.xml");
            databaseManagementService.runLiquibaseScripts(request);
            // the database closed above is opened again with the imported data
            databaseControlService.enableDatabaseIfExists(tid);
            if (MultitenancyInfoService.isMasterTenant(tid)) {
                // Only the master tenant switches the session factory of the integration for its
                // database type.
                integration.switchSessionFactory();
            }
        } catch (Exception e) {
            alerter.error(e);
            throw new RuntimeException(e);
        }
    }

    private List<DatabaseConfiguration> getDatabaseConfigurations() throws DatabaseManagementServiceException {
        // master tenant exports all tenant databases including its own, a non-master tenant only its own,
        // and without multitenancy the single default database is exported
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();
        boolean isMtEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        List<DatabaseConfiguration> databaseConfigurationList = new ArrayList<>();
        if(isMtEnabled) {
            if(isMasterTenant) {
                Map<String, TenantInfo> allTenants = multitenancyInfoService.getTenantsWithMaster();
                for (TenantInfo ti : allTenants.values()) {
                    databaseConfigurationList.add(databaseManagementService.getConfigurationFor(ti.getIdentifier(), ti.isMasterTenant()));
                }
            } else {
                databaseConfigurationList.add(databaseManagementService.getConfigurationFor(MultitenancyInfoService.getTenantIdentifier(), false));
            }
        } else {
            // Outside multitenancy the configuration is requested for id "0" with the master flag
            // set.
            databaseConfigurationList.add(databaseManagementService.getConfigurationFor("0", true));
        }

        return databaseConfigurationList;
    }

    @Override
    public String getModuleName() {
        return "database-settings";
    }
}
