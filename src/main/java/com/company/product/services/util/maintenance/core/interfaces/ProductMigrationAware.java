package com.company.product.services.util.maintenance.core.interfaces;

import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;

import java.io.IOException;
import java.math.BigInteger;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * On export, estimateSize runs first, then collectExportData, then exportTo with the state it
 * returned. importFrom declares no checked exception, so implementations must report their own
 * failures.
 */
public interface ProductMigrationAware {

    /**
     * Gives estimation of an amount of data exported (bytes), before export makes real binary data collection;
     * */
    BigInteger estimateSize() throws IOException;

    /** Collects data to export **/
    MigrationCallState collectExportData() throws IOException;

    /**
     * Calls after {@link ProductMigrationAware#collectExportData()}, should write collected information into
     * zos object
     * */
    void exportTo(ZipOutputStream zos, MigrationCallState state) throws Exception;

    /**
     * Validate if zip file contains files that might be imported;
     * METADATA: tenants
     * This method to be used for prevent of import damaged files in order to prevent following problems with import.
     * */
    void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException;

    /**
     * Writes zip content into the database and file system of the product.
     * */
    void importFrom(ZipFile zipFile, ExportBundleMetadata metadata);

    /** Returns module name, that implements product migration.
     * Used as the module folder name in the export archive.
     * */
    String getModuleName();
}
