/*
 * Runs a file-level export of selected backup paths to a CIFS or NFS share as a queued background
 * task. run only queues the work. On the task thread, doExport registers an ItemRecoveryOperation
 * in the session context under the context lock, waits in checkRunningOperation for its turn,
 * calls the session's exportToShare and then reports the outcome. Start and completion events go
 * out through notifyOnStart and notifyOnCompletion, whose failures are only logged. The context
 * lock guards the operations map, the running flag and the operation's state, and closeIfPending
 * runs after every export attempt whatever its result.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrExportRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.repository.model.PluginFolder;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ItemExportRequest;
import com.company.product.services.flr.core.events.RecoveryExportCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryExportStartedEvent;
import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileExportOperation extends AbstractItemRecoveryOperation<FlrSessionContext,
        FlrSession> implements CloseableItemRecoveryOperation<FlrSessionContext, FlrSession> {

    /**
     * Set by Spring through the setter below and returned by getSessionCloseOperation for the
     * closeable-operation contract this class implements.
     */
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Autowired
    public void setFlrSessionCloseOperation(FlrSessionCloseOperation flrSessionCloseOperation) {
        this.flrSessionCloseOperation = flrSessionCloseOperation;
    }

    @Override
    public AbstractSessionCloseOperation<FlrSessionContext, FlrSession> getSessionCloseOperation() {
        return flrSessionCloseOperation;
    }

    public void run(FlrSessionContext context, ItemExportRequest exportRequest) throws
            ItemRecoveryServiceException {
        try {
            // The task title depends only on the location: CIFS gets the CIFS message key and
            // every other location gets the NFS one.
            String msg = ItemExportRequest.LOCATION.CIFS.equals(exportRequest.getLocation())
                    ? "services.flr.export.cifs.task"
                    : "services.flr.export.nfs.task";
            // A failure inside the queued task, including the ItemRecoveryServiceException that
            // doExport rethrows, is reported through alerter and never reaches the caller; the
            // outer catch only wraps failures to queue the task itself.
            taskExecutorService.queue(Lang.get(msg), BasicAccountInfo.create(),
                    factory -> {
                        try {
                            doExport(context, exportRequest);
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    });
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    private void doExport(FlrSessionContext sessionContext, ItemExportRequest request) throws
            ItemRecoveryServiceException {
        // Created before the try block so that the finally block can pass it to closeIfPending.
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        try {
            alerter.l7info("services.flr.before.export", sessionContext.getUuid(), request.toString());

            // Credentials stored in the session win over those on the request; when the session
            // holds none, the request keeps its own credentials for createPluginFolder.
            if (sessionContext.getCifsCredentials() != null) {
                request.setCredentialDto(sessionContext.getCifsCredentials());
            }
            FlrExportRequest flrExportRequest;
            // The session-active check, the lookups and the registration of the operation all
            // happen under one hold of the context lock, so the operation can only enter the
            // operations map while the session is active.
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);
                BackupObject bo = InventoryUtils.get(gr, request.getBoVid());
                BackupRepository br = gr.reattach(bo.getRepository());
                // The transporter's platform and name are stored on the request because
                // getCommonFailedReason reads them back to build the failure text.
                request.setLinuxTransporter(br.getTransporterHost().isLinuxTransporter());
                request.setTransporterName(br.getTransporterHost().getName());

                operation.setStarted();
                // Each download progress callback marks the operation started again, taking the
                // same lock that guards the operation's state elsewhere.
                DownloadProgressListener downloadProgressListener = () -> {
                    synchronized (sessionContext.getLOCK()) {
                        operation.setStarted();
                    }
                };

                flrExportRequest = new FlrExportRequest().setResolver(sessionContext.getResolver())
                        .setFolder(createPluginFolder(request)).setPaths(request.getPaths())
                        .setResultingFilename(request.getResultingFilename()).setListener(downloadProgressListener);
                operation.setRequest(flrExportRequest);
                notifyOnStart(operation.getId(), sessionContext, request);
                // Registered by id before the lock is released, so other code holding the session
                // context can find this operation while the export runs.
                sessionContext.getOperations().put(operation.getId(), operation);
            }
            // Waits before the transfer begins; a stop noticed while waiting raises
            // StoppedActionException, which the catch below treats as a stop.
            checkRunningOperation(sessionContext, operation);
            // The transfer runs outside the context lock, so the lock is not held for the length
            // of the export.
            sessionContext.getSession().exportToShare(flrExportRequest);
            operation.setSucceeded();
            // A call that returns normally still counts as STOPPED rather than COMPLETED when the
            // request's stop flag was set.
            FlrConstants.OPERATION_STATUS operationStatus = operation.getRequest().isStop()
                    ? FlrConstants.OPERATION_STATUS.STOPPED
                    : FlrConstants.OPERATION_STATUS.COMPLETED;
            notifyOnCompletion(operation.getId(), operationStatus, sessionContext, operation.getReason());
        } catch (Throwable t) {
            // indexOfThrowable walks the whole cause chain but matches only the exact
            // StoppedActionException class, so a wrapped stop counts as a stop while a subclass of
            // it does not.
            boolean wasStopped = ExceptionUtils.indexOfThrowable(t, StoppedActionException.class) != -1;
            synchronized (sessionContext.getLOCK()) {
                // A stop marks the operation succeeded with no reason and reports STOPPED; any
                // other failure gets a reason text built from the error and the share details and
                // is reported as FAILED.
                if (wasStopped) {
                    operation.setSucceeded();
                } else {
                    operation.setFailed().setReason(getCommonFailedReason(t, request));
                }
            }
            FlrConstants.OPERATION_STATUS status = wasStopped
                    ? FlrConstants.OPERATION_STATUS.STOPPED
                    : FlrConstants.OPERATION_STATUS.FAILED;
            notifyOnCompletion(operation.getId(), status, sessionContext, operation.getReason());
            // Only real failures propagate, and a stop ends the export quietly after its event.
            if (!wasStopped) {
                throw new ItemRecoveryServiceException(t);
            }
        } finally {
            // Runs on success, stop and failure alike.
            closeIfPending(sessionContext, accountInfo);
        }
    }

    // Polls while the operation is started until no other operation runs in the session, then claims it
    static public void checkRunningOperation(FlrSessionContext context, ItemRecoveryOperation operation)
            throws StoppedActionException {
        // Returns at once when the operation is not marked started. Otherwise each round sleeps 15
        // seconds, checks the stop flag, then tries to take the context's running flag. An
        // interrupt during the sleep only restores the thread's interrupt status, and the loop
        // goes on. Example: if the flag is held by another operation until 40 seconds in, the
        // caller checks at 15, 30 and 45 seconds and claims it on the third round.
        while (true) {
            if (operation.isStarted()) {
                try {
                    Thread.sleep(15000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                return;
            }
            if (operation.getRequest().isStop()) {
                throw new StoppedActionException();
            }
            synchronized (context.getLOCK()) {
                if (!context.isRunningOperation()) {
                    // The check and the set share one synchronized block, so two waiters cannot
                    // both see the flag free and both claim it.
                    context.setRunningOperation(true);
                    return;
                }
            }
        }
    }

    private String getCommonFailedReason(Throwable exportException, ItemExportRequest request) {
        // The location is converted by constant name, so ExportBackupConstants.LOCATION needs a
        // constant of the same name or valueOf throws IllegalArgumentException.
        ExportBackupConstants.LOCATION location = ExportBackupConstants.LOCATION.valueOf(request.getLocation().name());
        return ExportBackupUtils.getReasonTextByErrorCode(exportException, request.getTransporterName(),
                request.getPath(), location, request.isLinuxTransporter(),
                ExportBackupConstants.EXPORT_TYPE.FILE_EXPORT);
    }

    /**
     * CIFS yields a folder with user name and password and requires the request to carry a
     * credential DTO; any other location is treated as NFS, with only the path and advanced
     * options.
     */
    private PluginFolder createPluginFolder(ItemExportRequest request) {
        if (ItemExportRequest.LOCATION.CIFS.equals(request.getLocation())) {
            String userName;
            String password;
            // A credential id means a stored credential, whose user name and password are loaded
            // through gr; without an id the DTO's own values are used.
            if (request.getCredentialDto().getId() != null) {
                Credential dbCredential = gr.get(Credential.class, request.getCredentialDto().getId());
                userName = dbCredential.getUsername();
                password = dbCredential.getPassword();
            } else {
                userName = request.getCredentialDto().getUsername();
                password = request.getCredentialDto().getPassword();
            }
            return new PluginCifsFolder(request.getPath(), userName, password, request.getAdvancedOptions());
        } else {
            return new PluginNfsFolder(request.getPath(), request.getAdvancedOptions());
        }
    }

    private void notifyOnStart(String operationUuid, FlrSessionContext sessionContext, ItemExportRequest request) {
        try {
            // A session with no application type uses the integration registered for
            // APP_TYPE.NONE.
            RecoveryIntegration integration = integrationLocatorService.getIntegrations(RecoveryIntegration.class)
                    .get(sessionContext.getApplicationType() == null ? FlrConstants.APP_TYPE.NONE : sessionContext.getApplicationType());
            String recoveryTypeName = integration.getApplicationTypeEventDisplayName();
            BackupObject targetBackupObject = InventoryUtils.getExisting(gr,
                    InventoryTypeService.toVid(sessionContext.getTargetType(), sessionContext.getTargetId()));
            // The event carries a snapshot of the session settings and of the export request,
            // using the request's origin paths rather than the paths sent to the export.
            alerter.eventInfo(EventConstants.SOURCE.FLR, new RecoveryExportStartedEvent(sessionContext.getUuid(),
                    operationUuid, new SessionRequestDto().setHvType(sessionContext.getHvType())
                    .setTargetType(sessionContext.getTargetType()).setTargetId(sessionContext.getTargetId())
                    .setSavePointId(sessionContext.getSpId()).setOlrSupport(sessionContext.isOlrSupport())
                    .setAppScan(sessionContext.getAppScan()).setAppType(sessionContext.getApplicationType())
                    .setProxyTransporterVid(sessionContext.getProxyTransporterVid()),
                    new ExportRequestDto().setLocation(request.getLocation())
                    .setSessionUuid(request.getSessionUuid()).setBoVid(request.getBoVid())
                    .setPaths(request.getOriginPaths()).setPath(request.getPath())
                    .setCredentialDto(request.getCredentialDto()).setAdvancedOptions(request.getAdvancedOptions())
                    .setResultingFilename(request.getResultingFilename())
                    .setClientTimeOffsetToUtc(request.getClientTimeOffsetToUtc())
                    .setPathObjects(request.getPathObjects()),
                    AbstractRequest.INITIATOR.USER, recoveryTypeName, targetBackupObject.getName()));
        } catch (Throwable t) {
            // A failed notification is only logged, and the export goes on without its start
            // event.
            alerter.error(t);
        }
    }

    private void notifyOnCompletion(String operationUuid,
                                    FlrConstants.OPERATION_STATUS operationStatus, FlrSessionContext sessionContext,
                                    String reason) {
        try {
            RecoveryIntegration integration = integrationLocatorService.getIntegrations(RecoveryIntegration.class).get(
                    sessionContext.getApplicationType() == null ? FlrConstants.APP_TYPE.NONE : sessionContext.getApplicationType());
            String recoveryTypeName = integration.getApplicationTypeEventDisplayName();
            BackupObject targetBackupObject = InventoryUtils.getExisting(gr,
                    InventoryTypeService.toVid(sessionContext.getTargetType(), sessionContext.getTargetId()));
            // Only FAILED is raised as an error; STOPPED and COMPLETED are raised as info events.
            alerter.event(operationStatus == FlrConstants.OPERATION_STATUS.FAILED
                            ? PlatformEventConstants.SEVERITY.ERROR
                            : PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.FLR,
                    new RecoveryExportCompletedEvent(operationUuid, operationStatus, reason,
                            recoveryTypeName, targetBackupObject.getName()));
        } catch (Throwable t) {
            // As with the start event, a failure here is logged and not passed on.
            alerter.error(t);
        }
    }
}
