/*
 * Remote management API for system export and import. Each method requires the migration
 * permission and delegates to MaintenanceService. On the export side it estimates size, creates a
 * bundle and hands it out for download. On the import side it attaches an uploaded bundle, starts
 * the import and reports progress state. Service state objects are converted to DTOs through
 * DtoHelperService enum conversion. Failures are rethrown as MaintenanceManagementException: most
 * methods wrap any Throwable, while the dismiss and password methods wrap only
 * MaintenanceServiceException.
 */
package com.company.product.services.util.maintenance.facade;

import com.company.product.api.services.maintenance.MaintenanceManagement;
import com.company.product.api.services.maintenance.MaintenanceManagementException;
import com.company.product.api.services.maintenance.dto.CreateExportBundleCommand;
import com.company.product.api.services.maintenance.dto.EstimationDto;
import com.company.product.api.services.maintenance.dto.ExportStateDto;
import com.company.product.api.services.maintenance.dto.ImportStateDto;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.call.EstimateExportBundleResponse;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(MaintenanceManagement.class)
public class MaintenanceFacade implements MaintenanceManagement {
    @Autowired
    private MaintenanceService maintenanceService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_SYSTEM_MIGRATION"})
    public ExportStateDto getExportState() {
        ExportState state = maintenanceService.getExportState();
        // The state enum is converted by DtoHelperService into the DTO's own STATE type, and the
        // failure reason is copied as it is.
        ExportStateDto dto = new ExportStateDto().setState(DtoHelperService
                .convertTo(ExportStateDto.STATE.class, state.getState())).setFailureReason(state.getFailureReason());
        return dto;
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_SYSTEM_MIGRATION"})
    public ImportStateDto getImportState() {
        ImportState state = maintenanceService.getImportState();
        ImportStateDto dto = new ImportStateDto().setState(DtoHelperService
                .convertTo(ImportStateDto.STATE.class, state.getState())).setFailureReason(state.getFailureReason())
                .setFileName(state.getExportBundle() == null ? null : state.getExportBundle().getName());
        return dto;
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_SYSTEM_MIGRATION"})
    public EstimationDto estimateExportSize() throws MaintenanceManagementException {
        // Catching Throwable means even errors reach the remote caller as the single declared
        // exception type.
        try {
            EstimateExportBundleResponse response = maintenanceService.estimateExportBundle();
            return new EstimationDto().setSize(response.getSize());
        } catch (Throwable t) {
            throw new MaintenanceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_SYSTEM_MIGRATION"})
    public File createExportBundle(CreateExportBundleCommand request) throws MaintenanceManagementException {
        try {
            // The request is checked before getTarget is called on it; a failed assertion lands in
            // the catch below and is wrapped like any other failure.
            ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
            ValidationUtils.assertNotNull(request.getTarget(), "common.error.empty.value", "target");
            CreateExportBundleRequest serviceRequest = new CreateExportBundleRequest()
                    .setAsync(request.isAsync())
                    .setOnline(request.isOnline())
                    .setClientTimeOffsetToUtc(request.getClientTimeOffsetToUtc())
                    .setProgressListener(null)
                    .setTarget(DtoHelperService.convertTo(CreateExportBundleRequest.TARGET.class, request.getTarget()))
                    .setToEmail(request.getToEmail());
            File file = maintenanceService.createExportBundle(serviceRequest);
            // Only the FILE target returns the bundle to the caller; any other target returns null
            // even though the service produced a file.
            return request.getTarget() == CreateExportBundleCommand.TARGET.FILE ? file : null;
        } catch (Throwable t) {
            throw new MaintenanceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_SYSTEM_MIGRATION"})
    public File downloadExportBundle() throws MaintenanceManagementException {
        try {
            return maintenanceService.getExportBundle();
        } catch (Throwable t) {
            throw new MaintenanceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_SYSTEM_MIGRATION"})
    public void uploadExportBundle(File file) throws MaintenanceManagementException {
        try {
            // The client-side file name comes from the call metadata and can be null; when present
            // it is passed through renderFilename with an empty second argument before being
            // stored with the import.
            String originalName = CallContext.getCallMetadata().getFileOriginalName(file);
            if (originalName != null) {
                originalName = RenderingUtils.renderFilename(originalName, "");
            }
            maintenanceService.attachToImport(file, originalName);
        } catch (Throwable t) {
            // On any failure the uploaded file is removed so it does not stay on disk;
            // deleteQuietly ignores errors from the delete itself.
            FileUtils.deleteQuietly(file);
            throw new MaintenanceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_SYSTEM_MIGRATION"})
    public void startImport(Boolean resetCustomState) throws MaintenanceManagementException {
        try {
            // The Boolean arrives from a remote caller and may be null, so it is rejected here
            // before the service call uses it; the first service argument is always true.
            ValidationUtils.assertNotNull(resetCustomState, "common.error.empty.value", "resetCustomState");
            maintenanceService.startImport(true, resetCustomState);
        } catch (Throwable t) {
            throw new MaintenanceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_SYSTEM_MIGRATION"})
    public void dismissExport() throws MaintenanceManagementException {
        try {
            // Only MaintenanceServiceException is wrapped here, so runtime exceptions pass to the
            // caller unwrapped, unlike the Throwable-catching methods above.
            maintenanceService.dismissExport();
        } catch (MaintenanceServiceException e) {
            throw new MaintenanceManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_SYSTEM_MIGRATION"})
    public void dismissImport() throws MaintenanceManagementException {
        try {
            maintenanceService.dismissImport();
        } catch (MaintenanceServiceException e) {
            throw new MaintenanceManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_SYSTEM_MIGRATION"})
    public void forgetAllPasswords() throws MaintenanceManagementException {
        try {
            maintenanceService.forgetAllPasswords();
        } catch (MaintenanceServiceException e) {
            throw new MaintenanceManagementException(e);
        }
    }
}
