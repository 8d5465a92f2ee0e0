/*
 * Opens a backup-based recovery session for a context. It moves the context from INITIAL or CLOSED
 * to OPENING and then ACTIVE, or to CLOSED when a later step fails. openSession checks that the
 * target is a backup object. lockResourcesAndCreateBackupSession refreshes the repository,
 * interrupts space reclaim if needed, locks resources and asks the subclass for a plugin session.
 * openBackupSession builds the subclass's open request, registers the operation and opens the
 * session, closing it again if opening fails. State changes on the context and the operation are
 * made under the context's lock.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * OpenRequest and OpenResult tie the subclass's request type to the session's open method, so
 * session.open(request) needs no cast.
 */
public abstract class AbstractSessionOpenService<T extends AbstractSessionContext<T, S>, S extends Session<OpenRequest, OpenResult, ?, ?, ?, ?, ?>, OpenRequest extends Request, OpenResult extends Result>
        extends CommonSessionService implements SessionOpenService<T, S> {

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected SessionLoggingUtils sessionLoggingUtils;

    /**
     * Passed as the lock owner for every resource lock taken by this service.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("FLR session service");
    /**
     * Failure messages are compared exactly with these codes in openSession to pick a hint: the
     * transporter name for the first, the repository name for the second.
     */
    private static final String TRANSPORTER_UNAVAILABLE = "TRANSPORTER_UNAVAILABLE";
    private static final String OTHER = "OTHER";

    /**
     * The default gives the context a null resolver. Override it to build one from the open
     * result.
     */
    @SuppressWarnings("unused")
    protected FilesystemObjectNameResolver newContextFilesystemObjectNameResolver(OpenResult openResult) {
        return null;
    }

    /**
     * The default found value of 0 is stored on the operation after a successful open. Override it
     * to report a value taken from the open result.
     */
    @SuppressWarnings("unused")
    protected int getOpenResultFoundFlag(OpenResult openResult) {
        return 0;
    }

    /**
     * Called under the context lock from openBackupSession, and the returned request is stored on
     * the operation.
     */
    protected abstract OpenRequest newOpenRequest(Boolean appScan, FlrConstants.APP_TYPE targetApplicationType,
                                                  int operationTimeoutSeconds, ItemProgressListener progressListener,
                                                  List<String> originalDriveUuids);

    /**
     * A null return is turned into an ItemRecoveryServiceException by createBackupSession.
     */
    protected abstract S createPluginRepositoryServiceSession(CreateRestoreFromBackupSessionRequest createSessionRequest)
            throws GenericException, PluginServiceException;

    /**
     * If the context is not INITIAL or CLOSED, the exception leaves before the try, so the state
     * is not set to CLOSED and no unlock runs. Every later failure closes the context, fails the
     * operation, releases locks and rethrows wrapped.
     */
    @Override
    public void openSession(T sessionContext, ItemRecoveryOperation operation,
                            ItemProgressListener progressListener, Boolean appScan,
                            com.company.product.services.flr.FlrConstants.APP_TYPE applicationType, List<String> originalDriveUuids)
            throws ItemRecoveryServiceException {
        // Declared outside the try so the catch can use whatever names were read before the
        // failure. A null name shows as the not-available text.
        String transporterName = null;
        String backupRepositoryName = null;
        setOperationStartedAndContextOpeningState(sessionContext, operation);
        try {
            if (!ResourceConstants.TYPE.BACKUP_OBJECT.equals(sessionContext.getTargetType())) {
                throw new FeatureNotSupportedException(Lang.get("services.flr.error.unknown.target"));
            }
            BackupObject backupObject = gr.get(BackupObject.class, sessionContext.getTargetId());
            if (Objects.isNull(backupObject)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.object"));
            }
            // Both names are read before any locking or session creation, so failures in those
            // later steps can still report them as hints.
            BackupRepository backupRepository = gr.reattach(backupObject.getRepository());
            backupRepositoryName = backupRepository.getName();
            transporterName = backupRepository.getTransporterHost().getName();
            S session = lockResourcesAndCreateBackupSession(sessionContext);
            OpenResult openResult = openBackupSession(sessionContext, session, operation, progressListener,
                    appScan, applicationType, originalDriveUuids);
            setOperationResultAndContextActiveState(sessionContext, operation, session, openResult);
            alerter.l7info("services.flr.init.done", sessionContext.getUuid());
        } catch (Throwable t) {
            synchronized (sessionContext.getLOCK()) {
                sessionContext.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
                // The extracted message is what the reason codes are compared with, and a null
                // message skips hint selection.
                String message = Utils.getMessage(t);
                operation.setFailed().setReason(message);
                if (message != null) {
                    switch (message) {
                        case TRANSPORTER_UNAVAILABLE:
                            operation.setReasonHint(transporterName == null ? Lang.get("common.na") : transporterName);
                            break;
                        case OTHER:
                            operation.setReasonHint(backupRepositoryName == null ? Lang.get("common.na") : backupRepositoryName);
                            break;
                        default:
                            // do nothing
                    }
                }
            }
            // Runs for every failure after the state check, including failures that happen before
            // lockResources was reached.
            unlockResources(sessionContext);
            alerter.l7info("services.flr.exception", sessionContext.getUuid(), operation.getReason());
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * The state check and the OPENING mark happen in one lock hold, so two concurrent callers
     * cannot both pass. Any state other than INITIAL or CLOSED is rejected, and the operation is
     * marked failed before the throw.
     */
    private void setOperationStartedAndContextOpeningState(T sessionContext, ItemRecoveryOperation operation)
            throws ItemRecoveryServiceException {
        synchronized (sessionContext.getLOCK()) {
            operation.setStarted();
            AbstractSessionContext.RECOVERY_SESSION_STATE state = sessionContext.getState();
            if (!AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL.equals(state)
                    && !AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED.equals(state)) {
                String reason = Lang.get("services.flr.error.session.state.is.not.active");
                operation.setFailed().setReason(reason);
                throw new ItemRecoveryServiceException(reason);
            }
            // mark context as opening
            sessionContext.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING);
        }
    }

    /**
     * Re-reads the backup object and savepoint by id and checks each for null. Every failure,
     * whether from discovery, the space-reclaim interrupt or session creation, is wrapped in
     * ItemRecoveryServiceException.
     */
    private S lockResourcesAndCreateBackupSession(T sessionContext) throws ItemRecoveryServiceException {
        try {
            BackupObject backupObject = gr.get(BackupObject.class, sessionContext.getTargetId());
            if (Objects.isNull(backupObject)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.object"));
            }
            Savepoint savepoint = gr.get(Savepoint.class, sessionContext.getSpId());
            if (Objects.isNull(savepoint)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.sp"));
            }
            BackupRepository backupRepository = gr.reattach(backupObject.getRepository());
            // The repository is discovered and reattached before its state is checked, so the
            // interrupt decision uses the state read after that discovery.
            backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(backupRepository));
            backupRepository = gr.reattach(backupRepository);
            if (backupRepository.getStateInfo().canBeInterrupted()) {
                // space reclaim in progress, stop it
                InterruptSpaceReclaimRequest request = new InterruptSpaceReclaimRequest()
                        .setBr(backupRepository)
                        .setReason(Lang.get("services.backup.maintenance.stop.reason.by.recovery.session"));
                // If the running space reclaim cannot be interrupted, opening stops before any
                // resource is locked.
                if (!backupService.interruptSpaceReclaim(request)) {
                    throw new ItemRecoveryServiceException(Lang.get("services.flr.error.br.not.attached"));
                }
            }
            String proxyTransporterVid = sessionContext.getProxyTransporterVid();
            // The proxy transporter is optional. Without a proxy vid, the request carries no proxy
            // host info.
            TransporterHost proxyTransporter = Objects.nonNull(proxyTransporterVid)
                    ? InventoryUtils.get(gr, proxyTransporterVid) : null;
            // Locks are taken only after the repository checks pass. From this point on,
            // openSession's failure path is what releases them.
            lockResources(sessionContext, backupRepository.getTransporterHost().getId(), proxyTransporter, backupObject,
                    savepoint, DEFAULT_LOCK_OWNER);
            alerter.l7info("services.flr.opening.backup.session",
                    sessionContext.getUuid(), backupObject.getName(), savepoint.getUuid(),
                    backupRepository.getName(), backupRepository.getUuid(),
                    backupRepository.getTransporterHost().getHost(),
                    (proxyTransporter == null) ? null : proxyTransporter.getHost());
            CreateRestoreFromBackupSessionRequest createSessionRequest = createRestoreFromBackupSessionRequest(
                    backupRepository, backupObject, savepoint, proxyTransporter);
            return createBackupSession(createSessionRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    private CreateRestoreFromBackupSessionRequest createRestoreFromBackupSessionRequest(BackupRepository backupRepository,
                                                                                       BackupObject backupObject,
                                                                                       Savepoint savepoint,
                                                                                       TransporterHost proxyTransporter) {
        // Built from the repository, the backup object uuid and the savepoint uuid. Proxy info and
        // source type are added afterwards.
        CreateRestoreFromBackupSessionRequest createSessionRequest = new CreateRestoreFromBackupSessionRequest(
                PluginDtoHelperService.toPluginType(backupRepository, false),
                backupObject.getUuid(), savepoint.getUuid());
        if (Objects.nonNull(proxyTransporter)) {
            createSessionRequest.setProxyTransporterHostInfo(
                    PluginDtoHelperService.toPluginType(proxyTransporter));
        }
        createSessionRequest.setSourceType(BackupDiscoveryUtils.toPluginType(backupObject.getSourceType()));
        return createSessionRequest;
    }

    private S createBackupSession(CreateRestoreFromBackupSessionRequest createSessionRequest)
            throws PluginServiceException, GenericException, ItemRecoveryServiceException {
        S session = createPluginRepositoryServiceSession(createSessionRequest);
        if (Objects.isNull(session)) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.created"));
        }
        return session;
    }

    private OpenResult openBackupSession(T sessionContext, S session,
                                         ItemRecoveryOperation operation, ItemProgressListener progressListener,
                                         Boolean appScan, com.company.product.services.flr.FlrConstants.APP_TYPE applicationType,
                                         List<String> originalDriveUuids) throws ItemRecoveryServiceException {
        // The application type is passed to the open request only for OLR-capable contexts;
        // otherwise it is null.
        FlrConstants.APP_TYPE targetApplicationType = sessionContext.isOlrSupport() ?
                CommonSessionServiceUtils.convertApplicationType(applicationType) : null;
        // Read from settings, with 900 seconds used when the setting is unset. The value is passed
        // to the open request and logged.
        int operationTimeoutSeconds =
                settingsService.getIntegerValue("system.plugin.flr.operation.timeout.seconds", 900);
        OpenRequest request;
        // The operation is registered with its request under the lock before opening, so it can be
        // polled while session.open runs unlocked.
        synchronized (sessionContext.getLOCK()) {
            request = newOpenRequest(appScan, targetApplicationType, operationTimeoutSeconds, progressListener,
                    originalDriveUuids);
            operation.setRequest(request);
            sessionContext.getOperations().put(operation.getId(), operation);
        }
        try {
            alerter.l7info("services.flr.init.session", sessionContext.getUuid(), operationTimeoutSeconds);
            OpenResult openResult = session.open(request);
            // A file-level open that returns no disks fails with the generic reason. A null result
            // is not an FlrOpenResult, so it skips this block and reaches the null check below.
            if (openResult instanceof FlrOpenResult) {
                FlrOpenResult result = (FlrOpenResult) openResult;
                FlrDisk[] disks = result.getDisks();
                if (Objects.isNull(disks) || disks.length == 0) {
                    throw new RtsItemRecoveryServiceException(
                            Lang.get("services.rts.error.disks.not.mount"),
                            AgentServiceConstants.REASON.GENERIC);
                }
                sessionLoggingUtils.logFlrOpenResult(result);
            }
            if (Objects.isNull(openResult)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.open.result"));
            }
            return openResult;
        } catch (Throwable t) {
            // The just-created session is closed on any open failure. A failed close is only
            // logged, so the original error is the one that propagates.
            try {
                session.close();
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Session, ACTIVE state and resolver are set in one lock hold together with the operation
     * result, so a reader never sees ACTIVE without the session.
     */
    private void setOperationResultAndContextActiveState(T sessionContext, ItemRecoveryOperation operation, S session,
                                                         OpenResult openResult) {
        synchronized (sessionContext.getLOCK()) {
            sessionContext.setSession(session).setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE)
                    .setResolver(newContextFilesystemObjectNameResolver(openResult));
            operation.setResult(openResult).setSucceeded().setFound(getOpenResultFoundFlag(openResult));
        }
    }
}
