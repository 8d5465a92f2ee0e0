/*
 * Exports and imports the branding storage folder as part of a migration bundle, but only on the
 * master tenant; on any other tenant every method returns at once, with estimateSize giving zero
 * and collectExportData giving null. collectExportData resolves the folder and stores it in the
 * MigrationCallState under CONFIG_ENTRY, and exportTo reads it back from that state, so exportTo
 * depends on the state collectExportData built. The folder is written under the target path for
 * "0", and importFrom reads that same path back after emptying the local folder. validate rejects
 * a bundle whose tenant list has no master tenant.
 */
package com.company.product.services.branding.core.migration;

import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.interfaces.AbstractProductMigration;
import com.company.product.services.util.maintenance.core.interfaces.ExportBundleInvalidException;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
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

/**
 * {@link BrandingMigrationService} service for migrating branding settings.
 */
@Service
public class BrandingMigrationService extends AbstractProductMigration {
  @Autowired
  private StorageFolderService storageFolderService;

  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;

  private static final String CONFIG_ENTRY = "config";

  @Override
  public BigInteger estimateSize() throws IOException {
    if (!MultitenancyInfoService.isMasterTenant()) return BigInteger.ZERO;
    try {
      BigInteger totalSize = BigInteger.valueOf(0);
      File folder = storageFolderService.getFolder("branding");
      // Recursive byte total of the folder: files of 1000 and 500 bytes give 1500.
      long size = FileUtils.sizeOfDirectory(folder);
      return totalSize.add(BigInteger.valueOf(size));
    } catch (StorageFolderServiceException e) {
      throw new IOException(e);
    }
  }

  @Override
  public MigrationCallState collectExportData() throws IOException {
    if (!MultitenancyInfoService.isMasterTenant()) return null;
    File folder;
    try {
      folder = storageFolderService.getFolder("branding");
    } catch (StorageFolderServiceException e) {
      throw new IOException(e);
    }
    MigrationCallState state = new MigrationCallState();
    state.getStateEntries().put(CONFIG_ENTRY, folder);
    return state;
  }

  @Override
  public void exportTo(ZipOutputStream zos, MigrationCallState state) throws IOException {
    if (!MultitenancyInfoService.isMasterTenant()) return;
    File folder = (File) state.getStateEntries().get(CONFIG_ENTRY);
    // Reads the folder stored by collectExportData; a state without that entry yields a null
    // folder.
    ZipUtils.addFileToZip(zos, folder, getTargetPath("0"), null, null, false);
  }

  @Override
  public void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException {
    if (!MultitenancyInfoService.isMasterTenant()) return;
    String masterTenantTid = null;
    // Only whether some listed tenant is the master matters; the matching id is not used
    // afterwards.
    for (String tid : metadata.getTenantsPresent()) {
      if (MultitenancyInfoService.isMasterTenant(tid)) {
        masterTenantTid = tid;
        break;
      }
    }
    if (masterTenantTid == null) {
      throw new ExportBundleInvalidException(Lang.get("services.migration.branding.no.mt"));
    }
  }

  @Override
  public void importFrom(ZipFile zipFile, ExportBundleMetadata metadata) {
    if (!MultitenancyInfoService.isMasterTenant()) return;
    try {
      File folder = storageFolderService.getFolder("branding");
      // Clearing first means only files extracted from the bundle remain in the folder.
      FileUtils.cleanDirectory(folder);
      String zipDirectory = getTargetPath("0");
      ZipUtils.extractDirectory(zipFile, zipDirectory, folder);
    } catch (Exception e) {
      alerter.error(e);
    }
  }

  @Override
  public String getModuleName() {
    return "branding-settings";
  }
}
