/*
 * Exports and imports one storage folder per tenant, using the tenant ids from the multitenancy
 * service on export and those from the bundle metadata on import. estimateSize sums the folder
 * sizes without writing anything. collectExportData resolves every tenant's folder into a map kept
 * in MigrationCallState, and exportTo must be given that same state to zip each folder under
 * tenants/<tid>/<module>/. Import handles one tenant at a time: it empties the local folder, then
 * extracts the matching archive directory into it. Subclasses choose the storage folder through
 * getFolderName and the module segment through getModuleName.
 */
package com.company.product.services.util.maintenance.core.interfaces;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.storage.core.GetFolderRequest;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.FileUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTenantFolderMigration extends AbstractProductMigration {

    @Autowired private StorageFolderService storageFolderService;
    @Autowired private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    @Qualifier("AlerterMt") private Alerter alerter;

    /**
     * Key under which collectExportData stores the tenant-to-folder map and exportTo reads it
     * back, so both methods depend on this one constant.
     */
    private static final String CONFIG_ENTRY =  "config";
    /**
     * Passed to both the size count and the zip call, so the estimate and the export skip the same
     * kinds of file.
     */
    private static final String[] IGNORED_EXTENSIONS = { ".tmp", ".cbt", ".transit" };

    protected abstract String getFolderName();

    @Override
    public BigInteger estimateSize() throws IOException {

        // BigInteger keeps the sum from overflowing however many tenants are added; two tenants of
        // 3 and 5 bytes give 8.
        BigInteger totalSize = BigInteger.valueOf(0);

        Map<String, TenantInfo> allTenants = multitenancyInfoService.getTenantsWithMaster();
        try {
            for (String tid : allTenants.keySet()) {
                File folder = storageFolderService.getFolder(getFolderName(), tid);
                BigInteger size = FileUtils.sizeOfDirectory(folder, IGNORED_EXTENSIONS);
                totalSize = totalSize.add(size);
            }
        } catch (StorageFolderServiceException e) {
            throw new IOException(e);
        }
        return totalSize;
    }

    @Override
    public MigrationCallState collectExportData() throws IOException {

        // Folders are only resolved here, and nothing is written until exportTo; map keys keep
        // each tenant id once.
        Map<String, File> tidToFolder = new HashMap<>();
        try {
            Map<String, TenantInfo> allTenants = multitenancyInfoService.getTenantsWithMaster();
            for(String tid : allTenants.keySet()) {
                File folder = storageFolderService.getFolder(getFolderName(), tid);
                tidToFolder.put(tid, folder);
            }
        } catch (StorageFolderServiceException e) {
            throw new IOException(e);
        }

        MigrationCallState state = new MigrationCallState();
        state.getStateEntries().put(CONFIG_ENTRY, tidToFolder);
        return state;
    }

    @Override
    public void exportTo(ZipOutputStream zos, MigrationCallState state) throws IOException {

        // The state must come from this class's collectExportData, because only that state carries
        // the map under the config key.
        Map<String, File> tidToFolder = (Map<String, File>) state.getStateEntries().get(CONFIG_ENTRY);
        for(String tid : tidToFolder.keySet()) {
            // Each tenant's folder goes under its own prefix, so tenant 1 lands in
            // tenants/1/<module>/ and tenants do not mix in the archive.
            ZipUtils.addFileToZip(zos, tidToFolder.get(tid), getTargetPath(tid), null, null, false, IGNORED_EXTENSIONS);
        }
    }

    @Override
    public void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException { }

    @Override
    public void importFrom(ZipFile zipFile, ExportBundleMetadata metadata) {
        // 1. Get tenants present in the metadata
        List<String> tenants = metadata.getTenantsPresent();

        // 2. for each tenant:
        for(String tid : tenants) {
            // 2.1 import from zip:
            importTenant(zipFile, tid);
        }
    }

    /**
     * Replaces one tenant's folder with the archive content. Any failure is passed to the alerter
     * and the loop moves on to the next tenant, so this tenant's folder can be left empty or
     * partly filled.
     */
    private void importTenant(ZipFile zipFile, String tid) {

        try {
            // 2.1 clear target directories:
            GetFolderRequest request = new GetFolderRequest(getFolderName(), tid, true, false);
            File folder = storageFolderService.getFolder(request);
            // Emptying the folder before extracting means files that are not in the bundle do not
            // survive the import.
            org.apache.commons.io.FileUtils.cleanDirectory(folder);

            // 2.2 copy all resources:
            // search path on the form: tenants/1/MT/...
            String zipDirectory = getTargetPath(tid);
            ZipUtils.extractDirectory(zipFile, zipDirectory, folder);
        } catch(Exception e) {
            alerter.error(e);
        }
    }


}
