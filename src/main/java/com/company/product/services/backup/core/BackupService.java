/*
 * Front door for backup repositories, backup objects and savepoints. create and open record a new
 * repository with its desired settings, update stages later edits, rollback drops them, and attach
 * runs a full discovery that brings the repository into use. Most long actions go through execute,
 * which either runs a Work inline or queues it as a system task, depending on the request's async
 * flag. Per-object actions (remove, verify, repair) take a lock through
 * ManageBackupLockingOperation, raise start/success/failure events through the backup alerter, and
 * always reset status and unlock in a finally block. Failures reach callers as
 * BackupServiceException.
 */
package com.company.product.services.backup.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.call.AccountBackupObjectRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectResponse;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointResponse;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListResponse;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListRequest;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListResponse;
import com.company.product.services.backup.core.call.CollectSupportInformationForBackupRepositoriesResponse;
import com.company.product.services.backup.core.call.CollectTenantUsageBackupRepositoriesResponse;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DownloadSelfBackupRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.call.RepairBackupObjectRequest;
import com.company.product.services.backup.core.call.RepairBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RepairSpaceReclaimRequest;
import com.company.product.services.backup.core.call.SetImmutableSavepointRequest;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.call.UpdateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.UpdateSavepointInfoRequest;
import com.company.product.services.backup.core.call.UploadSelfBackupRequest;
import com.company.product.services.backup.core.dto.BackupRepositoryInfo;
import com.company.product.services.backup.core.event.BackupObjectRemoveFailedEvent;
import com.company.product.services.backup.core.event.BackupObjectRemovedEvent;
import com.company.product.services.backup.core.event.BackupObjectVerificationFailedAlarm;
import com.company.product.services.backup.core.event.BackupObjectVerificationFinishedEvent;
import com.company.product.services.backup.core.event.BackupObjectVerificationStartedEvent;
import com.company.product.services.backup.core.event.BackupObjectVerificationStoppedEvent;
import com.company.product.services.backup.core.event.BackupObjectRepairFailedEvent;
import com.company.product.services.backup.core.event.BackupObjectRepairStartedEvent;
import com.company.product.services.backup.core.event.BackupObjectRepairSuccessEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operation.AccountBackupObjectOperation;
import com.company.product.services.backup.core.operation.AccountBackupSavepointOperation;
import com.company.product.services.backup.core.operation.BulkRemoveBackupObjectSavepointOperation;
import com.company.product.services.backup.core.operation.DetachRepositoryOperation;
import com.company.product.services.backup.core.operation.DiscoverAllRepositoriesOperation;
import com.company.product.services.backup.core.operation.DiscoverRepositoryOperation;
import com.company.product.services.backup.core.operation.ManageBackupLockingOperation;
import com.company.product.services.backup.core.operation.RemoveBackupObjectSavepointOperation;
import com.company.product.services.backup.core.operation.RemoveRepositoryOperation;
import com.company.product.services.backup.core.operation.RunRepairRepositoryOperation;
import com.company.product.services.backup.core.operation.RunRepositoryMaintenanceOperation;
import com.company.product.services.backup.core.operation.RunSpaceReclaimRepairOperation;
import com.company.product.services.backup.core.operation.SetImmutableSavepointOperation;
import com.company.product.services.backup.core.operations.BackupObjectVerificationOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Backup repositories, their backup objects and savepoints as the rest of the program uses them.
 * The long operations run in the operation beans; a request that asks for it runs as a task.
 */
@Service
public class BackupService {

    /**
     * Actions a repository runs on its own schedule or for the user.
     */
    public enum REPO_ACTION {
        ATTACH,
        DETACH,
        SELF_HEAL,
        SPACE_RECLAIM,
        VERIFICATION
    }

    /**
     * Receives events, alarms and the errors of callbacks and queued tasks that have no caller to
     * throw to.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private LockService lockService;
    @Autowired
    private OperationService operationService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private BackupDiscoveryService backupDiscoveryService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private JobService jobService;
    @Autowired
    private JobExecutionService jobExecutionService;
    @Autowired
    private IctService ictService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private AccountBackupObjectOperation accountBackupObjectOperation;
    @Autowired
    private AccountBackupSavepointOperation accountBackupSavepointOperation;
    @Autowired
    private DiscoverRepositoryOperation discoverRepositoryOperation;
    @Autowired
    private DiscoverAllRepositoriesOperation discoverAllRepositoriesOperation;
    @Autowired
    private DetachRepositoryOperation detachRepositoryOperation;
    @Autowired
    private RemoveRepositoryOperation removeRepositoryOperation;
    @Autowired
    private RemoveBackupObjectSavepointOperation removeBackupObjectSavepointOperation;
    @Autowired
    private BulkRemoveBackupObjectSavepointOperation bulkRemoveBackupObjectSavepointOperation;
    @Autowired
    private RunRepairRepositoryOperation runRepairRepositoryOperation;
    @Autowired
    private RunSpaceReclaimRepairOperation runSpaceReclaimRepairOperation;
    @Autowired
    private RunRepositoryMaintenanceOperation runRepositoryMaintenanceOperation;
    @Autowired
    private SetImmutableSavepointOperation setImmutableSavepointOperation;
    @Autowired
    private ManageBackupLockingOperation manageBackupLockingOperation;

    /**
     * Lets the lambdas handed to execute throw checked exceptions; execute wraps or routes
     * whatever they throw.
     */
    private interface Work {
        void run() throws Exception;
    }

    /**
     * Runs the work now, or queues it as a task when the request is asynchronous; a queued task
     * reports to the request's callback.
     */
    private void execute(AsyncSupportedRequest request, String taskNameKey, Work work) throws BackupServiceException {
        try {
            // Async path: the call returns once the task is queued. Success or any throwable is
            // then reported only through request.success or request.failure, never thrown to the
            // caller. The synchronous path calls neither; the caller sees the result by return or
            // exception.
            if (request.isAsync()) {
                // The queued task runs under the system account, not the initiating user.
                taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), (TaskClosure) factory -> {
                    try {
                        work.run();
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                work.run();
            }
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            // Any other throwable from inline work or from queueing is wrapped, so callers only
            // ever catch BackupServiceException.
            throw new BackupServiceException(t);
        }
    }

    // ----- repositories

    /**
     * Records a new repository, to be created at its location by the attach that follows.
     */
    public BackupRepository create(CreateBackupRepositoryRequest request) throws BackupServiceException {
        // Storage settings come from the request. A null deduplication or encryption flag becomes
        // false through Boolean.TRUE.equals. The record starts in the non-import creation state.
        BackupRepository br = newRepository(request, false)
                .setDataStorageType(request.getDataStorageType())
                .setCompression(request.getCompression())
                .setDeduplication(Boolean.TRUE.equals(request.getDeduplication()))
                .setEncryption(Boolean.TRUE.equals(request.getEncryption()));
        return save(br);
    }

    /**
     * Records an existing repository, to be imported by the attach that follows.
     */
    public BackupRepository open(OpenBackupRepositoryRequest request) throws BackupServiceException {
        // Storage type, compression and deduplication are fixed here, whatever the request holds.
        // Encryption is on only when a non-empty password was given; a null or empty password
        // gives false.
        BackupRepository br = newRepository(request, true)
                .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                .setCompression(BackupRepository.COMPRESSION.FAST)
                .setDeduplication(false)
                .setEncryption(request.getEncryptionPassword() != null && !request.getEncryptionPassword().isEmpty());
        return save(br);
    }

    /**
     * Shared by create and open, which differ only in isImport and in the storage settings they
     * add afterwards. Added time, initial state, maintenance info, password, chunk size, volume
     * type and the prevent-modification flag (null becomes false) are set directly. Unlike update,
     * which only sets the desired values, a new record also goes through applyEditChanges right
     * after setDesired.
     */
    private BackupRepository newRepository(OpenBackupRepositoryRequest request, boolean isImport) {
        BackupRepository br = new BackupRepository()
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setStateInfo(StateInfo.createAfterInitialCreationState(isImport))
                .setMaintenanceInfo(BackupRepositoryMaintenanceInfo.create(request.getMaintenanceInfo()))
                .setEncryptionPassword(request.getEncryptionPassword())
                .setChunkSize(request.getChunkSize())
                .setVolumeType(request.getVolumeType())
                .setPreventModification(Boolean.TRUE.equals(request.getPreventModification()));
        setDesired(br, request);
        br.applyEditChanges();
        return br;
    }

    /**
     * Used for new records and for update alike, so an update overwrites every desired field, with
     * null where the request leaves a field out. Exceptions are the description (null becomes the
     * empty string) and the two boolean options (null becomes false). The transporter is loaded by
     * id; a null id sets no desired transporter.
     */
    private void setDesired(BackupRepository br, OpenBackupRepositoryRequest request) {
        br.setNameDesired(request.getName())
                .setDescriptionDesired(request.getDescription() == null ? "" : request.getDescription())
                .setTypeDesired(request.getType())
                .setPathDesired(request.getPath())
                .setUsernameDesired(request.getUsername())
                .setPasswordDesired(request.getPassword())
                .setAdvancedMountOptionsDesired(request.getAdvancedMountOptions())
                .setTransporterHostDesired(request.getTransporterId() == null ? null : gr.get(TransporterHost.class, request.getTransporterId()))
                .setAutoSizeDesired(request.getAutoSize())
                .setStorageSizeDesired(request.getStorageSize())
                .setServerNameDesired(request.getServerName())
                .setCofcIdentifierDesired(request.getCofcIdentifier())
                .setCatalystStoreNameDesired(request.getCatalystStoreName())
                .setEnforceExplicitFileSystemSyncDesired(Boolean.TRUE.equals(request.getEnforceExplicitFileSystemSync()))
                .setRunUnderElevatedPrivilegesDesired(Boolean.TRUE.equals(request.getRunUnderElevatedPrivileges()));
    }

    /**
     * Stages the edit; it takes effect when the repository is attached again.
     */
    public BackupRepository update(UpdateBackupRepositoryRequest request) throws BackupServiceException {
        try {
            // The load, the edit and the save all run inside one write closure, so the repository
            // is read and saved within the same write.
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    BackupRepository br = gr.get(BackupRepository.class, request.getId());
                    // An unknown id fails with the no-item message. This BackupServiceException
                    // leaves the closure and is rethrown unchanged below.
                    if (br == null) {
                        throw new BackupServiceException(Lang.get("common.no.item"));
                    }
                    setDesired(br, request);
                    br.getMaintenanceInfo().setDesired(request.getMaintenanceInfo());
                    // The encryption password is the only field that keeps its current value when
                    // the request leaves it null.
                    if (request.getEncryptionPassword() != null) {
                        br.setEncryptionPassword(request.getEncryptionPassword());
                    }
                    StateInfo stateInfo = br.getStateInfo();
                    // While creation is still pending, each storage setting may change, and a null
                    // request value keeps the current one. For example, a null compression with a
                    // new deduplication flag changes only deduplication.
                    if (stateInfo.getChangeStatus().createIsPending()) {
                        // Storage settings can change until the repository is created.
                        br.setDataStorageType(request.getDataStorageType() == null ? br.getDataStorageType() : request.getDataStorageType())
                                .setCompression(request.getCompression() == null ? br.getCompression() : request.getCompression())
                                .setDeduplication(request.getDeduplication() == null ? br.getDeduplication() : request.getDeduplication())
                                .setEncryption(request.getEncryption() == null ? br.getEncryption() : request.getEncryption());
                    } else if (!stateInfo.getChangeStatus().importIsPending()) {
                        stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                    }
                    br.setUpdated(DatetimeUtils.getCurrentDatetime());
                    // The unchecked cast returns the saved repository through writeAndReturn's
                    // generic result.
                    return (T) gr.save(br);
                }
            });
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Drops a staged edit.
     */
    public void rollback(final BackupRepository repository) throws BackupServiceException {
        try {
            gr.write(() -> {
                // The given instance may come from outside the write, so it is reattached before
                // the edit is rolled back and saved.
                BackupRepository br = gr.reattach(repository);
                br.rollbackEditChanges();
                // Only a change-pending status goes back to NONE; a pending create or import keeps
                // its status after the rollback.
                if (br.getStateInfo().getChangeStatus().changeIsPending()) {
                    br.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                }
                gr.save(br);
            });
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    private BackupRepository save(BackupRepository br) throws BackupServiceException {
        try {
            // A plain save wrapped in a write closure; any failure, checked or not, becomes
            // BackupServiceException.
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) gr.save(br);
                }
            });
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Creates, imports or re-attaches the repository at its location, with a full discovery.
     */
    public void attach(AttachBackupRepositoryRequest request) throws BackupServiceException {
        // The discovery is told to ignore the detached state, and both its type and its fallback
        // type are FULL, so attach always runs a full discovery.
        DiscoverBackupRepositoryRequest discoverRequest = request.copyTo(new DiscoverBackupRepositoryRequest())
                .setBr(request.getBr())
                .setIgnoreDetached(true)
                .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
                .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL);
        // The inner request is forced synchronous. Whether the attach is queued is decided only by
        // the outer request in execute.
        discoverRequest.setAsync(false);
        execute(request, "services.backup.task.attach", () -> discoverRepositoryOperation.run(discoverRequest));
    }

    /**
     * Each delegation below labels its task with a localized name key for the async case and lets
     * execute wrap what the operation throws.
     */
    public void detach(DetachBackupRepositoryRequest request) throws BackupServiceException {
        execute(request, "services.backup.task.detach", () -> detachRepositoryOperation.run(request));
    }

    public void discover(DiscoverBackupRepositoryRequest request) throws BackupServiceException {
        execute(request, "services.backup.task.discover", () -> discoverRepositoryOperation.run(request));
    }

    public void discoverAll(DiscoverAllBackupRepositoryRequest request) throws BackupServiceException {
        execute(request, "services.backup.task.discover", () -> discoverAllRepositoriesOperation.run(request));
    }

    public void remove(RemoveBackupRepositoryRequest request) throws BackupServiceException {
        execute(request, "services.backup.task.remove", () -> removeRepositoryOperation.run(request));
    }

    /**
     * Only asks the removal operation whether removal is allowed now; nothing is changed.
     */
    public OperationCheckResponse canRemove(BackupRepository br) throws BackupServiceException {
        return removeRepositoryOperation.canRemove(br);
    }

    public void repairRepository(RepairBackupRepositoryRequest request) throws BackupServiceException {
        execute(request, "services.backup.task.repair", () -> runRepairRepositoryOperation.run(request));
    }

    public void repairSpaceReclaim(RepairSpaceReclaimRequest request) throws BackupServiceException {
        execute(request, "services.backup.task.repair", () -> runSpaceReclaimRepairOperation.run(request));
    }

    /**
     * After a repair the repository is attached again and, when asked, its backups are verified.
     */
    public void handleRepairRepositorySuccess(BackupRepository br, boolean verifyBackupObjects) {
        try {
            // The re-attach is synchronous, so verification only starts after the repository has
            // been discovered again.
            attach((AttachBackupRepositoryRequest) new AttachBackupRepositoryRequest().setBr(br).setAsync(false));
            if (verifyBackupObjects) {
                // The maintenance run does verification only; self-healing and space reclaim are
                // turned off.
                startMaintenance(new StartMaintenanceRequest().setBr(br).setVerifyBackups(true).setSelfHealing(false).setSpaceReclaim(false));
            }
        } catch (Throwable t) {
            // Runs in the repair's completion callback, which has no caller to report to.
            alerter.error(t);
        }
    }

    /**
     * A space reclaim repair ends the same way as a repository repair: re-attach, then optional
     * verification.
     */
    public void handleRepairSpaceReclaimSuccess(BackupRepository br, boolean verifyBackupObjects) {
        handleRepairRepositorySuccess(br, verifyBackupObjects);
    }

    // ----- maintenance

    public OperationCheckResponse canStartMaintenance(BackupRepository br) throws BackupServiceException {
        // Maintenance is allowed only when no blocking dependent job of the repository is running
        // now.
        return dependentJobsCheck(br);
    }

    public void startMaintenance(StartMaintenanceRequest request) throws BackupServiceException {
        execute(request, "services.backup.task.maintenance", () -> runRepositoryMaintenanceOperation.run(request));
    }

    public void stopMaintenance(StopMaintenanceRequest request) throws BackupServiceException {
        // stop returning false means no maintenance run was found for the repository. The caller
        // gets that as an exception, whereas interruptSpaceReclaim returns it as false.
        if (!runRepositoryMaintenanceOperation.stop(request)) {
            throw new BackupServiceException(Lang.get("services.backup.maintenance.not.running"));
        }
    }

    /**
     * Stops a running space reclaim that jobs may interrupt. False when none could be stopped.
     */
    public boolean interruptSpaceReclaim(InterruptSpaceReclaimRequest request) throws BackupServiceException {
        // Reattached so canBeInterrupted reads the repository's current state rather than the
        // caller's copy.
        BackupRepository br = gr.reattach(request.getBr());
        if (!br.getStateInfo().canBeInterrupted()) {
            return false;
        }
        // The stop request is marked as an interruption and carries the caller's reason; its
        // boolean result is returned as is.
        return runRepositoryMaintenanceOperation.stop(new StopMaintenanceRequest(br).setInterrupted(true).setReason(request.getReason()));
    }

    // ----- backup objects

    public AccountBackupObjectResponse accountBackupObject(AccountBackupObjectRequest request) throws BackupServiceException {
        // Runs synchronously and returns the operation's response directly, without execute or a
        // task.
        return accountBackupObjectOperation.run(request);
    }

    public AccountBackupObjectSavepointResponse accountBackupObjectSavepoint(AccountBackupObjectSavepointRequest request) throws BackupServiceException {
        return accountBackupSavepointOperation.run(request);
    }

    public BackupObject refreshBackupObject(BackupRepository br, BackupObject bo) throws BackupServiceException {
        try {
            // Any failure of the discovery refresh is wrapped as BackupServiceException.
            return backupDiscoveryService.refreshBackupObject(br, bo);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Removing a backup object is blocked while any of its blocking dependent jobs is running now.
     */
    public OperationCheckResponse canRemove(BackupObject bo) throws BackupServiceException {
        return dependentJobsCheck(bo);
    }

    /**
     * The savepoint check is delegated whole to the savepoint removal operation.
     */
    public OperationCheckResponse canRemove(BackupObject bo, Savepoint sp) throws BackupServiceException {
        return removeBackupObjectSavepointOperation.canRemove(bo, sp);
    }

    /**
     * Whether backup objects that a job still writes to may be removed by retention.
     */
    public boolean canRemoveBackupObjectsUsedByJob() {
        // The setting defaults to false when unset, so such objects are kept unless it is turned
        // on.
        return settingsService.getBooleanValue("system.backup.remove.objects.used.by.job", false);
    }

    /**
     * Removes the backup object and, when asked, destroys its backup in the repository.
     */
    public void removeBackupObject(RemoveBackupObjectRequest request) throws BackupServiceException {
        execute(request, "services.backup.task.remove.bo", () -> {
            BackupObject bo = gr.reattach(request.getBo());
            // If the object no longer exists, the removal ends quietly: no lock, no event, no
            // error.
            if (bo == null) {
                return;
            }
            BackupRepository br = bo.getRepository();
            LockContainer lock = null;
            try {
                // Exclusive lock bound to the current thread. In the async case that is the task's
                // thread, which also releases it in the finally block.
                lock = manageBackupLockingOperation.lockBackupObjectForProcessing(bo, LockOwner.create(Lang.get("services.backup.repo.lock.bo.remove")),
                        true, true, LockingConstants.LOCK_REASON.DELETE);
                // The repository copy is destroyed only when the request asks for it and the
                // object still has a repository. Otherwise only the record is removed.
                if (request.isDestroy() && br != null) {
                    RepositoryCallResponse response = backupDiscoveryService.destroyBackupObject(br, bo, request.getRemoveAction());
                    // OK and REPO_NOT_EXIST both count as success, so a vanished repository does
                    // not block removal of the record. Any other result fails the removal, with
                    // the result's name as message.
                    if (response.getResult() != REPOSITORY_RESULT.OK && response.getResult() != REPOSITORY_RESULT.REPO_NOT_EXIST) {
                        throw new BackupServiceException(String.valueOf(response.getResult()));
                    }
                }
                // Savepoint ids are read before the object is removed, so the removal event can
                // still list them.
                List<Long> savepointIds = backupObjectService.getSavepointIds(bo);
                backupObjectService.remove(bo);
                // In a bulk removal the per-object success event is left out; failures below still
                // raise their event.
                if (!request.isBulkRemoval()) {
                    // The event gets the destroy flag as asked and, separately, whether the
                    // destroy call was made, which also needs a repository. The silent flag makes
                    // the event transient.
                    alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectRemovedEvent(bo.getId(), bo.getName(), savepointIds, br,
                            request.isDestroy(), request.isDestroy() && br != null).setTransient(request.isSilent()));
                }
            } catch (Throwable t) {
                // Raises the failure event and then rethrows, wrapping only throwables that are
                // not already BackupServiceException.
                alerter.eventError(EventConstants.SOURCE.BACKUP, new BackupObjectRemoveFailedEvent(bo, br, Utils.getDescription(t)).setTransient(request.isSilent()));
                throw t instanceof BackupServiceException ? (BackupServiceException) t : new BackupServiceException(t);
            } finally {
                // Runs on every path. lock is still null when locking itself threw, and unlock
                // then receives null.
                lockService.unlock(lock);
            }
        });
    }

    public void removeBulkBackupObjects(RemoveBulkBackupObjectsRequest request) throws BackupServiceException {
        execute(request, "services.backup.task.remove.bo", () -> {
            // Objects are removed one by one, each with its own lock and its own destroy in the
            // repository.
            for (BackupObject bo : request.getBackupObjects()) {
                RemoveBackupObjectRequest removeRequest = new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.BULK_REMOVE)
                        .setBo(bo)
                        .setDestroy(true);
                // Each per-object request carries the bulk request's initiator and initiator user.
                removeRequest.setInitiator(request.getInitiator()).setInitiatorUser(request.getInitiatorUser());
                try {
                    // A failed object is logged and the loop moves on, so one failure does not
                    // stop the others or fail the bulk request.
                    removeBackupObject(removeRequest);
                } catch (BackupServiceException e) {
                    alerter.error(e);
                }
            }
        });
    }

    /**
     * Runs synchronously and returns the operation's response directly.
     */
    public RemoveSavepointsResponse removeBackupObjectSavepoints(RemoveSavepointsRequest request) throws BackupServiceException {
        return removeBackupObjectSavepointOperation.run(request);
    }

    public void removeBulkBackupObjectSavepoints(RemoveBulkBackupObjectSavepointsRequest request) throws BackupServiceException {
        // Unlike the single-request removal, the bulk removal may be queued through execute.
        execute(request, "services.backup.task.remove.sp", () -> bulkRemoveBackupObjectSavepointOperation.run(request));
    }

    /**
     * Backup objects whose newest savepoint is older than the given days.
     */
    public CollectBackupObjectRemoveListResponse collectBackupObjectRemoveList(CollectBackupObjectRemoveListRequest request) throws BackupServiceException {
        try {
            // A null day count means zero, so the limit is now. With 30 days, an object whose
            // newest savepoint is 31 days old is listed and one with a 29-day-old savepoint is
            // not.
            DateTime limit = DatetimeUtils.getCurrentDatetime().minusDays(request.getOlderThanDays() == null ? 0 : request.getOlderThanDays());
            List<BackupObject> list = new ArrayList<>();
            for (BackupObject bo : backupObjectService.getByRepository(request.getBr())) {
                DateTime latest = backupObjectService.getLatestSavepointCreatedDate(bo);
                // Self-backup objects are never listed. An object with no savepoint at all (latest
                // null) is always listed, whatever the day count.
                if (bo.getSourceType() != BackupObject.SOURCE_TYPE.SELF_BACKUP && (latest == null || latest.isBefore(limit))) {
                    list.add(bo);
                }
            }
            return new CollectBackupObjectRemoveListResponse(list);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Savepoints older than the given days, except the newest of each backup object; also counts
     * how many of them are not corrupted.
     */
    public CollectSavepointRemoveListResponse collectSavepointRemoveList(CollectSavepointRemoveListRequest request) throws BackupServiceException {
        try {
            // Same limit rule as collectBackupObjectRemoveList: null days means the limit is now.
            DateTime limit = DatetimeUtils.getCurrentDatetime().minusDays(request.getOlderThanDays() == null ? 0 : request.getOlderThanDays());
            Map<BackupObject, List<Savepoint>> map = new LinkedHashMap<>();
            int uncorrupted = 0;
            for (BackupObject bo : backupObjectService.getByRepository(request.getBr())) {
                if (bo.getSourceType() == BackupObject.SOURCE_TYPE.SELF_BACKUP) {
                    continue;
                }
                List<Savepoint> old = new ArrayList<>();
                // The newest savepoint of each object is never a candidate. With savepoints 40, 35
                // and 10 days old and a 30-day limit, the 40- and 35-day ones are collected.
                for (Savepoint sp : backupObjectService.getSavepointsExceptTheLatest(bo)) {
                    // A savepoint with no creation date is never collected.
                    if (sp.getCreated() != null && sp.getCreated().isBefore(limit)) {
                        old.add(sp);
                        // The count covers only collected savepoints, across all objects, that are
                        // not corrupted.
                        if (!sp.isCorrupted()) {
                            uncorrupted++;
                        }
                    }
                }
                // Objects with nothing to remove are left out. The LinkedHashMap keeps the order
                // in which the repository's objects were returned.
                if (!old.isEmpty()) {
                    map.put(bo, old);
                }
            }
            return new CollectSavepointRemoveListResponse(map, uncorrupted);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Verification is blocked by the same rule as removal: a running blocking dependent job.
     */
    public OperationCheckResponse canStartBackupObjectVerification(BackupObject bo) throws BackupServiceException {
        return dependentJobsCheck(bo);
    }

    /**
     * Verifies one backup object's savepoints in its repository.
     */
    public void startBackupObjectVerification(StartBackupObjectVerificationRequest request) throws BackupServiceException {
        execute(request, "services.backup.task.verify.bo", () -> {
            BackupObject bo = gr.reattach(request.getBo());
            BackupRepository br = bo.getRepository();
            // The exclusive lock is taken before the try, so if locking throws, no failure alarm
            // is raised and the finally block does not run.
            LockContainer lock = manageBackupLockingOperation.lockBackupObjectForProcessing(bo,
                    LockOwner.create(Lang.get("services.backup.repo.lock.bo.verify")), true, true, LockingConstants.LOCK_REASON.BACKUP_OBJECT_VERIFICATION);
            Operation operation = null;
            try {
                // Progress is written to the backup object. A failed progress write is only
                // logged, so it never ends the verification.
                ProgressListener pl = ProgressListener.create(progress -> {
                    try {
                        backupObjectService.setProgress(bo, progress);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                });
                operation = new BackupObjectVerificationOperation(Lang.get("services.backup.operation.verify.bo", bo.getName()), pl);
                // Registered under the object's vid. stopBackupObjectVerification finds the
                // operation by that same key.
                operationService.registerUnique(InventoryTypeService.toVid(bo), operation);
                backupObjectService.updateBackupObjectVerificationStatus(bo, BackupObjectStateInfo.STATUS.VERIFY_BACKUP);
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectVerificationStartedEvent(br, bo, request.getInitiator(),
                        request.getInitiatorUser(), operation.getUuid(), false));
                RepositoryCallResponse response = backupDiscoveryService.startBackupObjectVerification(bo, false, pl);
                // A stop counts either from the operation's stopped flag or from a CALL_STOPPED
                // result. Either way it raises a stopped event, not a failure.
                if (operation.isStopped() || response.isOneOf(REPOSITORY_RESULT.CALL_STOPPED)) {
                    alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectVerificationStoppedEvent(br, bo, operation.getDurationSeconds(), operation.getUuid()));
                } else if (response.getResult() == REPOSITORY_RESULT.OK) {
                    alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectVerificationFinishedEvent(br, bo, operation.getDurationSeconds(), operation.getUuid()));
                } else {
                    // Any result other than OK or a stop is turned into a failure, which raises
                    // the alarm below.
                    throw new BackupServiceException(String.valueOf(response.getResult()));
                }
            } catch (Throwable t) {
                // If the failure came before the operation existed, the alarm gets duration 0 and
                // no uuid.
                alerter.alarmError(EventConstants.SOURCE.BACKUP, new BackupObjectVerificationFailedAlarm(br, bo, t,
                        operation == null ? 0 : operation.getDurationSeconds(), operation == null ? null : operation.getUuid()));
                throw t instanceof BackupServiceException ? (BackupServiceException) t : new BackupServiceException(t);
            } finally {
                // Whatever the outcome, the status goes back to NONE, the operation is
                // unregistered and the lock is released, in that order.
                backupObjectService.updateBackupObjectVerificationStatus(bo, BackupObjectStateInfo.STATUS.NONE);
                operationService.unregister(operation);
                lockService.unlock(lock);
            }
        });
    }

    public void stopBackupObjectVerification(StopBackupObjectVerificationRequest request) throws BackupServiceException {
        BackupObject bo = gr.reattach(request.getBo());
        // A null result means no verification is registered for this object's vid, so there is
        // nothing to stop.
        Operation operation = operationService.getUnique(InventoryTypeService.toVid(bo));
        if (operation == null) {
            throw new BackupServiceException(Lang.get("services.backup.bo.verification.not.running"));
        }
        try {
            // Marks the object as stopping. A failure to write that status is only logged and the
            // stop still goes ahead.
            backupObjectService.updateBackupObjectVerificationStatus(bo, BackupObjectStateInfo.STATUS.STOPPING_VERIFY_BACKUP);
        } catch (Throwable t) {
            alerter.error(t);
        }
        // Only signals the operation. The verification task notices operation.isStopped() once its
        // repository call returns, and then raises the stopped event itself.
        operation.stop(Lang.get("services.backup.maintenance.stop.reason.by.user"));
    }

    /**
     * Repairs the metadata of one backup object.
     */
    public void repairBackupObject(RepairBackupObjectRequest request) throws BackupServiceException {
        execute(request, "services.backup.task.repair", () -> {
            BackupObject bo = gr.reattach(request.getBo());
            BackupRepository br = bo.getRepository();
            LockContainer lock = manageBackupLockingOperation.lockBackupObjectForProcessing(bo,
                    LockOwner.create(Lang.get("services.backup.repo.lock.repair")), true, true, LockingConstants.LOCK_REASON.REPAIR_BACKUP_OBJECT);
            // Start time for the durations in the success and failure events, computed by
            // secondsSince.
            DateTime started = DatetimeUtils.getCurrentDatetime();
            try {
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectRepairStartedEvent(br, bo));
                backupObjectService.updateBackupObjectStatus(bo, BackupObjectStateInfo.STATUS.REPAIRING);
                // Progress from the repair is discarded through an empty listener; the flag
                // decides whether unrecoverable objects are deleted.
                RepositoryCallResponse response = backupDiscoveryService.repairBackupObject(br, bo, request.isDeleteNonRecoverableObject(),
                        ProgressListener.create(progress -> { }));
                // Only OK counts as success; any other result fails the repair with the result's
                // name as message.
                if (response.getResult() != REPOSITORY_RESULT.OK) {
                    throw new BackupServiceException(String.valueOf(response.getResult()));
                }
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectRepairSuccessEvent(br, bo, secondsSince(started)));
            } catch (Throwable t) {
                // A failure both raises the failed event and logs the throwable before rethrowing.
                alerter.eventError(EventConstants.SOURCE.BACKUP, new BackupObjectRepairFailedEvent(br, bo, secondsSince(started)));
                alerter.error(t);
                throw t instanceof BackupServiceException ? (BackupServiceException) t : new BackupServiceException(t);
            } finally {
                // The status goes back to NONE and the lock is released even when the repair
                // failed.
                backupObjectService.updateBackupObjectStatus(bo, BackupObjectStateInfo.STATUS.NONE);
                lockService.unlock(lock);
            }
        });
    }

    public void updateJobNameAndJobUuid(BackupObject bo) throws BackupServiceException {
        try {
            // The only change is wrapping failures as BackupServiceException.
            backupObjectService.updateJobNameAndJobUuid(bo);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public List<BackupObject> getSelfBackupObject(BackupRepository br) {
        return backupObjectService.getSelfBackupObject(br);
    }

    public boolean hasSelfBackupObject(BackupRepository br) {
        return backupObjectService.hasSelfBackupObject(br);
    }

    /**
     * Uploads a self-backup file into the repository, as a new savepoint of the given self-backup
     * object (a new object when none is given), and then reads the repository again so the
     * savepoint is recorded. The repository stays locked (shared) during the upload.
     */
    public RepositoryCallResponse uploadSelfBackup(UploadSelfBackupRequest request) throws BackupServiceException {
        LockContainer lock = null;
        try {
            BackupRepository br = request.getBackupRepository();
            // The lock is shared (not exclusive) and not bound to the thread.
            lock = lockBackupRepositoryForProcessing(br, LockOwner.create(Lang.get("services.backup.repo.lock.selfbackup")), false, false,
                    LockingConstants.LOCK_REASON.BACKUP_SYSTEM);
            // Reusing the given object's uuid adds the upload as a new savepoint of that object. A
            // random uuid makes the repository hold a new self-backup object.
            String backupUuid = request.getBackupObject() != null ? request.getBackupObject().getUuid() : UUID.randomUUID().toString();
            RepositoryCallResponse response = backupDiscoveryService.uploadSelfBackup(
                    new com.company.product.services.backup.discovery.call.UploadSelfBackupRequest()
                            .setBackupRepository(br)
                            .setBackupUuid(backupUuid)
                            .setFile(request.getFile())
                            .setProgressListener(request.getProgressListener())
                            .setMetadata(request.getMetadata()));
            // The lock is released before the discovery and set to null, so the finally block does
            // not unlock it a second time.
            lockService.unlock(lock);
            lock = null;
            // A failed upload is not thrown. The response is returned without a discovery, and the
            // caller must check its result.
            if (response.getResult() == REPOSITORY_RESULT.OK) {
                // Synchronous discovery, so the new savepoint is recorded before this method
                // returns.
                discover((DiscoverBackupRepositoryRequest) new DiscoverBackupRepositoryRequest().setBr(br).setAsync(false));
            }
            return response;
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Downloads the self-backup file of the savepoint into the target file.
     */
    public RepositoryCallResponse downloadSelfBackup(DownloadSelfBackupRequest request, ProgressListener pl) throws BackupServiceException {
        LockContainer lock = null;
        try {
            Savepoint sp = request.getSavepoint();
            // One-element arrays let the read closure hand back the loaded entities, since a
            // lambda can only capture effectively final locals.
            BackupObject[] bo = new BackupObject[1];
            BackupRepository[] br = new BackupRepository[1];
            gr.read(() -> {
                bo[0] = gr.get(BackupObject.class, sp.getBackupObjectSavepointId());
                // The repository is loaded by id inside the same read. A missing object or an
                // object without repository leaves it null.
                br[0] = bo[0] == null || bo[0].getRepository() == null ? null : gr.get(BackupRepository.class, bo[0].getRepository().getId());
            });
            // Without a repository there is nothing to download from, and the call fails before
            // any lock is taken.
            if (br[0] == null) {
                throw new BackupServiceException(Lang.get("services.backup.bo.no.object"));
            }
            // Shared lock, held until the download returns and released in the finally block.
            lock = lockBackupRepositoryForProcessing(br[0], LockOwner.create(Lang.get("services.backup.repo.lock.selfbackup")), false, false,
                    LockingConstants.LOCK_REASON.BACKUP_SYSTEM);
            // The discovery response is returned as is; a non-OK result is not turned into an
            // exception.
            return backupDiscoveryService.downloadSelfBackupFile(
                    new com.company.product.services.backup.discovery.call.DownloadSelfBackupRequest()
                            .setBackupRepository(br[0])
                            .setBackupUuid(bo[0].getUuid())
                            .setSavepointUuid(sp.getUuid())
                            .setTargetFile(request.getTargetFile())
                            .setProgressListener(pl));
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    // ----- savepoints

    public void updateSavepointInfo(UpdateSavepointInfoRequest request) throws BackupServiceException {
        try {
            gr.write(() -> {
                // Load and save run inside one write; an unknown id fails with the no-item
                // message, rethrown unchanged.
                Savepoint sp = gr.get(Savepoint.class, request.getSavepointId());
                if (sp == null) {
                    throw new BackupServiceException(Lang.get("common.no.item"));
                }
                sp.setDescription(request.getDescription())
                        .setProtectedPolicy(request.getProtectedPolicy())
                        .setExpirationDate(request.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.PROTECT_UNTIL ? request.getExpired() : null)
                        .setUseJobRetention(request.getProtectedPolicy() == null || request.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION);
                gr.save(sp);
            });
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public void setImmutableSavepointObject(SetImmutableSavepointRequest request) throws BackupServiceException {
        // Delegated to the immutable-savepoint operation, synchronously.
        setImmutableSavepointOperation.run(request);
    }

    /**
     * Runs the inventory change tracking of every job after backups of this type were deleted.
     */
    public void runIctAfterDeleteBackupObjectSavepoint(CommonConstants.HvType hvType) {
        try {
            // The ICT run is requested asynchronously. A failure to start it is only logged, so
            // the caller's deletion is not affected.
            ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.async(IctService.REASON.AFTER_REPOSITORY_DISCOVERY, hvType));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private static int secondsSince(DateTime started) {
        // Integer division truncates, so 2,999 ms counts as 2 seconds. The result is cast to int.
        return (int) ((DatetimeUtils.getCurrentDatetime().getMillis() - started.getMillis()) / 1000);
    }

    // ----- locking

    public LockContainer lockBackupRepositoryForProcessing(BackupRepository br, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        // The three lock methods expose ManageBackupLockingOperation to other services. The
        // returned container is released with unlockBackupResources.
        return manageBackupLockingOperation.lockBackupRepositoryForProcessing(br, owner, exclusive, bindToThread, lockReason);
    }

    public LockContainer lockBackupObjectForProcessing(BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        return manageBackupLockingOperation.lockBackupObjectForProcessing(bo, owner, exclusive, bindToThread, lockReason);
    }

    public LockContainer lockSavepointForProcessing(Savepoint sp, BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        return manageBackupLockingOperation.lockSavepointForProcessing(sp, bo, owner, exclusive, bindToThread, lockReason);
    }

    public void unlockBackupResources(LockContainer locks) {
        lockService.unlock(locks);
    }

    // ----- queries

    public List<BackupRepository> getAllRepositories() {
        // Every repository, unfiltered and in no particular order.
        return gr.getAll(BackupRepository.class);
    }

    /**
     * Repositories a job may use now: attached, accessible and created.
     */
    public void getAvailableRepositories(IteratorCallback<BackupRepository> callback) {
        // Visited in name order. A null attached flag counts as not attached, so such a repository
        // is skipped.
        gr.iterateAllSortedByName(BackupRepository.class, br -> {
            if (br.isAccessible() && Boolean.TRUE.equals(br.getStateInfo().getAttached())) {
                callback.process(br);
            }
        });
    }

    public void getByRepository(BackupRepository br, IteratorCallback<BackupObject> callback) throws BackupServiceException {
        try {
            // Failures while iterating are wrapped as BackupServiceException, including those
            // thrown by the callback.
            backupObjectService.getByRepository(br, callback);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public void getByBackupObject(BackupObject bo, IteratorCallback<Savepoint> callback) throws BackupServiceException {
        try {
            backupObjectService.getSavepoints(bo, callback);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Repositories served by the transporter.
     */
    public List<BackupRepository> getAssignedRepositories(TransporterHost th) {
        // Matches the current transporter field only, sorted by Restriction.NAME_ASC_CI; pending
        // edits are not considered.
        return gr.getMultipleByAttribute(BackupRepository.class, Restriction.NAME_ASC_CI, BackupRepository.TRANSPORTER_HOST_FIELD, th);
    }

    /**
     * Repositories served by the transporter now or after their pending edit.
     */
    public List<BackupRepository> getRepositoriesReferencedBy(TransporterHost th) {
        // Assigned repositories come first. Those only desired for the transporter follow, without
        // duplicates.
        List<BackupRepository> list = new ArrayList<>(getAssignedRepositories(th));
        for (BackupRepository br : gr.getMultipleByAttribute(BackupRepository.class, null, BackupRepository.TRANSPORTER_HOST_DESIRED_FIELD, th)) {
            // contains uses equals, so a repository both assigned to and desired for the
            // transporter appears only once.
            if (!list.contains(br)) {
                list.add(br);
            }
        }
        return list;
    }

    public void updateLastViewed(Long id) throws BackupServiceException {
        try {
            gr.write(() -> {
                BackupRepository br = gr.get(BackupRepository.class, id);
                // An unknown id is ignored without error.
                if (br != null) {
                    gr.save(br.setViewed(DatetimeUtils.getCurrentDatetime()));
                }
            });
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public CollectSupportInformationForBackupRepositoriesResponse collectSupportInformationForBackupRepositories() {
        List<BackupRepositoryInfo> infoList = new ArrayList<>();
        for (BackupRepository br : getAllRepositories()) {
            // Only storage type, type, capacity and free space go into each entry, one entry per
            // repository.
            infoList.add(new BackupRepositoryInfo().setDataStorageType(br.getDataStorageType()).setType(br.getType())
                    .setCapacity(br.getCapacity()).setFree(br.getFreeSpace()));
        }
        return new CollectSupportInformationForBackupRepositoriesResponse(infoList);
    }

    /**
     * Space the tenant's repositories allocate and what their backups use.
     */
    public CollectTenantUsageBackupRepositoriesResponse collectRemoteTenantUsageStatistic() {
        long allocated = 0;
        long used = 0;
        for (BackupRepository br : getAllRepositories()) {
            // Sums over every repository as long, with allocated and consumed space kept in
            // separate totals.
            allocated += br.getAllocated();
            used += br.getConsumedSpace();
        }
        return new CollectTenantUsageBackupRepositoriesResponse(allocated, used);
    }

    /**
     * The item's dependent jobs that run now block the action.
     */
    private OperationCheckResponse dependentJobsCheck(Identifiable item) throws BackupServiceException {
        try {
            List<Job> running = new ArrayList<>();
            // Only blocking dependent jobs are checked, and of those only the ones running right
            // now count.
            for (Job job : jobService.getDependentJobs(GetDependentJobsRequest.create(item, Job.FILTER_TYPE.ALL)).getBlockingJobs()) {
                if (jobExecutionService.isRunningNow(job)) {
                    running.add(job);
                }
            }
            // The flag is true only when no blocking job is running. With two blocking jobs of
            // which one runs, the response lists that one job and the flag is false.
            return new OperationCheckResponse(running, null, running.isEmpty()).setCheckedItem(item);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }
}
