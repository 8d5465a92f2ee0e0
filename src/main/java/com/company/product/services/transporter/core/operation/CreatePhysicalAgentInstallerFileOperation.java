/*
 * Builds a GetPackageRequest for the transporter package of a physical machine and returns the
 * package file from PackageStorageService. A single boolean selects the Windows or Linux variant,
 * and any failure is wrapped in TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The installer of the physical-machine agent, for users who install it by hand: the Windows
 * archive or the Linux installer, fetched from the update server when it is not stored yet.
 */
@Component
public class CreatePhysicalAgentInstallerFileOperation {

    @Autowired
    private PackageStorageService packageStorageService;

    /**
     * With true the request asks for PHYSICAL_WINDOWS in ARCHIVE_7Z form, and with false for
     * PHYSICAL_LINUX in INSTALLER form. Both use the x86_64 architecture, since no other is ever
     * requested.
     */
    public File run(boolean createWindowsInstaller) throws TransporterServiceException {
        try {
            GetPackageRequest request = new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                    .setPackageOs(createWindowsInstaller ? PackageStorageConstants.PACKAGE_OS.PHYSICAL_WINDOWS : PackageStorageConstants.PACKAGE_OS.PHYSICAL_LINUX)
                    .setPackageForm(createWindowsInstaller ? PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z : PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                    .setDownload(true);
            // Only the file is handed back; the rest of the storage response is dropped.
            return packageStorageService.getPackage(request).getPackageFile();
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
