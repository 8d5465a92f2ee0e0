/*
 * Exports backups to a CIFS share and reports the run as events. run stamps the start time,
 * creates the parent ExportBackupOperation, logs it and emits a started event, then hands it with
 * the request to the inherited runOperation. The overrides supply the CIFS-specific steps to the
 * base class: one VM operation per export source, each carrying a plugin CIFS request with the
 * share credentials; the plugin call that performs an export; one finished event per end state;
 * and the text of failure reasons. Every plugin request built here is a CIFS request, which the
 * casts in the later overrides rely on.
 */
package com.company.product.services.exportbackup.core.operations;

import com.company.product.api.plugin.features.exportbackup.ExportBackupConstants;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.exportbackup.call.CommonExportRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.exportbackup.core.ExportBackupServiceException;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.exportbackup.core.call.ExportSourceRequest;
import com.company.product.services.exportbackup.core.call.ExportToCifsRequest;
import com.company.product.services.exportbackup.core.call.ExportToFolderRequest;
import com.company.product.services.exportbackup.core.events.ExportToCifsFinishedEvent;
import com.company.product.services.exportbackup.core.events.ExportToCifsStartedEvent;
import com.company.product.services.exportbackup.core.events.dto.CifsExportJsonDto;
import com.company.product.services.exportbackup.core.model.ExportBackupOperation;
import com.company.product.services.exportbackup.core.model.ExportBackupVmOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class ExportToCifsOperation extends AbstractExportBackupOperation {

    /**
     * The request must carry the share path and credentials; only the started event leaves the
     * password out, the per-VM plugin requests get it.
     */
    public void run(ExportToCifsRequest request) throws ExportBackupServiceException {

        // Captured once and stored on the operation as its start time.
        final DateTime BEGIN = DatetimeUtils.getCurrentDatetime();

        //@formatter:off
        ExportBackupOperation operation
                    = new ExportBackupOperation(Lang.get("exportbackup.operation.to.cifs.name"),
                                                        getProgressListener());
        //@formatter:on

        operation.setStarted(BEGIN);

        alerter.l7info("exportbackup.operation.started", operation.getUuid(), operation.getName(), request.toString());

        // the share password is kept out of the recorded event
        //@formatter:off
        alerter.eventInfo(EventConstants.SOURCE.EXPORT_BACKUP,
                          new ExportToCifsStartedEvent(operation.getUuid(),
                                                       convertToCifsExportJsonDto(request.getExportSources(),
                                                                                  request.getFormat(),
                                                                                  request.getPath(),
                                                                                  request.getUsername(),
                                                                                  null),
                                                       AbstractRequest.INITIATOR.USER));
        //@formatter:on

        runOperation(operation, request);
    }

    /**
     * Turns each export source into one ExportBackupVmOperation, in request order, named after the
     * source's backup object. Example: 3 sources give 3 VM operations, each with its own random
     * request UUID and its own PluginCifsFolder holding the same path, username and password. The
     * cast requires the request to be an ExportToCifsRequest; anything else throws
     * ClassCastException.
     */
    @Override
    protected List<ExportBackupVmOperation> createExportBackupVmOperations(ExportBackupOperation operation,
                                                                           ExportToFolderRequest request)
            throws ExportBackupServiceException {
        ExportToCifsRequest cifsRequest = (ExportToCifsRequest) request;

        // Presized to the source count, since exactly one entry is added per source.
        List<ExportBackupVmOperation> exportBackupVmOperations = new ArrayList<>(request.getExportSources().size());

        for (ExportSourceRequest s : request.getExportSources()) {
            String boName = getBackupObjectName(s);

            // Each source gets its own plugin request id.
            String requestUuid = UUID.randomUUID().toString();

            //@formatter:off
            ExportBackupVmOperation exportBackupVmOperation =
                            new ExportBackupVmOperation(boName,
                                                        getVmOperationProgressListener(operation.getSourceObject(),
                                                                                       boName));

            // The VM operation is built before its request because getExportProgressListener takes
            // it together with the parent operation; the format is converted to the plugin's
            // EXPORT_FORMAT.
            exportBackupVmOperation.setPluginRequest(
                            new com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest(
                                                        requestUuid,
                                                        convertToExportSourcePlugin(s),
                                                        DtoHelperService.convertTo(ExportBackupConstants.EXPORT_FORMAT.class, request.getFormat()),
                                                        new PluginCifsFolder(cifsRequest.getPath(),
                                                                             cifsRequest.getUsername(),
                                                                             cifsRequest.getPassword()),
                                                        getExportProgressListener(operation,
                                                                                  exportBackupVmOperation)));
            //@formatter:on

            exportBackupVmOperations.add(exportBackupVmOperation);
        }

        return exportBackupVmOperations;
    }

    /**
     * Assumes the request was built by createExportBackupVmOperations, since it casts to the
     * plugin CIFS request before calling exportToCifs; plugin errors propagate as declared.
     */
    @Override
    protected void runExport(CommonExportRequest request) throws PluginServiceException, GenericException {
        ExportBackupService exportBackupService = getPluginExportBackupService();
        exportBackupService.exportToCifs((com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest) request);
    }

    /**
     * A stopped run is recorded as a warning-level finished event with status STOPPED and no
     * reason.
     */
    @Override
    protected void processOnStopOperation(ExportBackupOperation operation) {
        alerter.eventWarning(EventConstants.SOURCE.EXPORT_BACKUP,
                new ExportToCifsFinishedEvent(operation.getUuid(),
                        com.company.product.services.exportbackup.ExportBackupConstants.OPERATION_STATUS.STOPPED));
    }

    /**
     * Completion is an info-level finished event with status COMPLETED.
     */
    @Override
    protected void processOnCompleteOperation(ExportBackupOperation operation) {
        alerter.eventInfo(EventConstants.SOURCE.EXPORT_BACKUP,
                new ExportToCifsFinishedEvent(operation.getUuid(),
                        com.company.product.services.exportbackup.ExportBackupConstants.OPERATION_STATUS.COMPLETED));
    }

    /**
     * Failure is an error-level event carrying operation.getReason(), which is whatever was last
     * passed to setFailed.
     */
    @Override
    protected void processOnFailOperation(ExportBackupOperation operation) {
        alerter.eventError(EventConstants.SOURCE.EXPORT_BACKUP,
                new ExportToCifsFinishedEvent(operation.getUuid(),
                        com.company.product.services.exportbackup.ExportBackupConstants.OPERATION_STATUS.FAILED,
                        operation.getReason()));
    }

    /**
     * Builds the per-VM failure text from the error, the name reached through getBr() on the
     * export source, the share path and the transporter kind. If the first call throws, the error
     * is logged and the identical call is made once more; a second throw goes to the caller.
     */
    @Override
    protected String getFailReason(Throwable exportException, Request request, boolean isLinuxTransporter) {
        com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest cifsRequest =
                (com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest) request;
        String transporterName = cifsRequest.getExportSource().getBr().getName();
        String path = cifsRequest.getFolder().getPath();

        try {
            return ExportBackupUtils.getReasonTextByErrorCode(exportException, transporterName, path,
                    com.company.product.services.exportbackup.ExportBackupConstants.LOCATION.CIFS, isLinuxTransporter);
        } catch (Throwable t) {
            alerter.error(t);
            return ExportBackupUtils.getReasonTextByErrorCode(exportException, transporterName, path,
                    com.company.product.services.exportbackup.ExportBackupConstants.LOCATION.CIFS, isLinuxTransporter);
        }
    }

    /**
     * Same text as getFailReason but without the logging and second attempt, so any throw from the
     * reason lookup reaches the caller.
     */
    @Override
    protected String getCommonFailedReason(Throwable exportException, Request request, boolean isLinuxTransporter) {
        com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest cifsRequest =
                (com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest) request;
        String transporterName = cifsRequest.getExportSource().getBr().getName();
        String path = cifsRequest.getFolder().getPath();

        return ExportBackupUtils.getReasonTextByErrorCode(exportException, transporterName, path,
                com.company.product.services.exportbackup.ExportBackupConstants.LOCATION.CIFS, isLinuxTransporter);
    }

    /**
     * Builds the event DTO through the chained setters; sources go through the inherited
     * convertToExportSourceJsonDtos and password is stored as given, which run passes as null.
     */
    private CifsExportJsonDto convertToCifsExportJsonDto(List<ExportSourceRequest> sources,
            com.company.product.services.exportbackup.ExportBackupConstants.FORMAT format, String path, String username,
            String password) {
        //@formatter:off
        return new CifsExportJsonDto()
                        .setSources(convertToExportSourceJsonDtos(sources))
                        .setFormat(format)
                        .setPath(path)
                        .setUsername(username)
                        .setPassword(password);
        //@formatter:on
    }

}
