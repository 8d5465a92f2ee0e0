/*
 * Interface for export and import bundles: state getters, a size estimate, creating, downloading
 * and uploading a bundle, starting an import, dismissing either state, and forgetting all
 * passwords. Only the two state getters declare no checked exception.
 */
package com.company.product.api.services.maintenance;

import com.company.product.api.services.maintenance.dto.CreateExportBundleCommand;
import com.company.product.api.services.maintenance.dto.EstimationDto;
import com.company.product.api.services.maintenance.dto.ExportStateDto;
import com.company.product.api.services.maintenance.dto.ImportStateDto;

import java.io.File;

/**
 * Remote API of MaintenanceFacade; the facade implements it.
 */
public interface MaintenanceManagement {

    ExportStateDto getExportState();

    ImportStateDto getImportState();

    EstimationDto estimateExportSize() throws MaintenanceManagementException;

    File createExportBundle(CreateExportBundleCommand request) throws MaintenanceManagementException;

    File downloadExportBundle() throws MaintenanceManagementException;

    void uploadExportBundle(File file) throws MaintenanceManagementException;

    /**
     * Takes a boxed Boolean, so null can be passed as well as true or false.
     */
    void startImport(Boolean resetCustomState) throws MaintenanceManagementException;

    void dismissExport() throws MaintenanceManagementException;

    void dismissImport() throws MaintenanceManagementException;

    void forgetAllPasswords() throws MaintenanceManagementException;
}
