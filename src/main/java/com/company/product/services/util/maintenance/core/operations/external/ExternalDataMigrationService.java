/*
 * Packs two local Tomcat directories, one for certificates and one for configuration, into the
 * export zip and restores them on import. Both paths are relative, so they resolve against the
 * process working directory. estimateSize adds up the on-disk size of both folders. exportTo
 * writes each readable folder under a zip path built by getTargetPath from index "0" and a package
 * name. importFrom extracts those same two zip paths back into the folders. collectExportData
 * returns null, and exportTo never reads its callState.
 */
package com.company.product.services.util.maintenance.core.operations.external;

import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.interfaces.AbstractProductMigration;
import com.company.product.services.util.maintenance.core.interfaces.ExportBundleInvalidException;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExternalDataMigrationService extends AbstractProductMigration {
    @Autowired @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * These package names are the second argument to getTargetPath; export and import must pass
     * the same name and index "0", or extraction looks under a path that was never written.
     */
    private static final String PACKAGE_CERTIFICATES = "tomcat-certificates";
    private static final String PACKAGE_CONFIGURATION = "tomcat-configuration";

    @Override
    public BigInteger estimateSize() throws IOException {
        BigInteger totalSize = BigInteger.valueOf(0);
        totalSize = totalSize.add(estimate("tomcat/cert/"));
        totalSize = totalSize.add(estimate("tomcat/conf/"));
        return totalSize;
    }

    /**
     * A missing or unreadable folder counts as zero, so estimating never fails on absent
     * directories; e.g. certificates at 2048 bytes and no conf folder gives a total of 2048.
     */
    private BigInteger estimate(String path) {
        File folder = new File(path);
        if (!folder.exists() || !folder.canRead()) {
            return BigInteger.ZERO;
        }

        long size = FileUtils.sizeOfDirectory(folder);
        return BigInteger.valueOf(size);
    }

    @Override
    public MigrationCallState collectExportData() throws IOException {
        return null;
    }

    @Override
    public void exportTo(ZipOutputStream zos, MigrationCallState callState) throws IOException {
        // A folder that is missing or unreadable is skipped without error, so the bundle may hold
        // only one of the two packages, or neither.
        File folder = new File("tomcat/cert/");
        if (folder.exists() && folder.canRead()) {
            ZipUtils.addFileToZip(zos, folder, getTargetPath("0", PACKAGE_CERTIFICATES), null, null, false);
        }

        folder = new File("tomcat/conf/");
        if (folder.exists() && folder.canRead()) {
            ZipUtils.addFileToZip(zos, folder, getTargetPath("0", PACKAGE_CONFIGURATION), null, null, false);
        }
    }

    @Override
    public void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException {
    }

    @Override
    public void importFrom(ZipFile zipFile, ExportBundleMetadata metadata) {
        String zipDirectory = getTargetPath("0", PACKAGE_CERTIFICATES);
        File targetFolder = new File("tomcat/cert/");
        // Each directory has its own try block, so an IOException while restoring certificates is
        // reported through the alerter and configuration is still restored; importFrom itself
        // never throws.
        try {
            ZipUtils.extractDirectory(zipFile, zipDirectory, targetFolder);
        } catch (IOException e) {
            alerter.error(e);
        }

        zipDirectory = getTargetPath("0", PACKAGE_CONFIGURATION);
        targetFolder = new File("tomcat/conf/");
        try {
            ZipUtils.extractDirectory(zipFile, zipDirectory, targetFolder);
        } catch (IOException e) {
            alerter.error(e);
        }
    }

    @Override
    public String getModuleName() {
        return "external-settings";
    }
}
