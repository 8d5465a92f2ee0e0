/*
 * Runs one export of backup savepoints as a single operation that splits into one task per
 * backed-up object. runOperation registers the operation, takes shared locks for every source,
 * checks the first source's repository and reserves transporter load. Only then do subclasses
 * build the per-object operations. runExports queues one task per object on the task executor.
 * Each task waits for a load slot, calls the subclass's runExport and records its outcome under a
 * monitor shared by that run's tasks. The task that finds all exports finished decides stop,
 * success or failure and releases locks, registration and load.
 */
package com.company.product.services.exportbackup.core.operations;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.exportbackup.call.CommonExportRequest;
import com.company.product.api.plugin.features.exportbackup.call.util.ExportProgressListener;
import com.company.product.api.plugin.features.exportbackup.model.ExportSource;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupServiceException;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.exportbackup.core.call.ExportSourceRequest;
import com.company.product.services.exportbackup.core.call.ExportToFolderRequest;
import com.company.product.services.exportbackup.core.events.ExportBackupVmFinishedEvent;
import com.company.product.services.exportbackup.core.events.ExportBackupVmStartedEvent;
import com.company.product.services.exportbackup.core.events.dto.ExportSourceJsonDto;
import com.company.product.services.exportbackup.core.model.ExportBackupOperation;
import com.company.product.services.exportbackup.core.model.ExportBackupVmOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Dependencies are field-injected by Spring, so these helpers work only on instances the container
 * has created; subclasses supply the per-object operations, the export call, the fail reasons and
 * the stop, complete and fail handling.
 */
public abstract class AbstractExportBackupOperation {

    /**
     * Resolver used both to look up inventory items by vid through InventoryUtils and to reattach
     * related entities such as the repository and its transporter host.
     */
    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected BackupObjectService backupObjectService;

    /**
     * Runs the per-object export tasks queued by runExports, apart from the thread that called
     * runOperation.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterExportBackup")
    protected Alerter alerter;

    /**
     * Only handed to the plugin log service, next to the main alerter.
     */
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    protected PluginService pluginService;

    /**
     * Supplies the source-object label stored on the operation and carried by every per-object
     * event.
     */
    @Autowired
    private EventRenderingService eventRenderingService;

    /*
     * *****************
     * Main flow
     * *****************
     */

    protected void runOperation(ExportBackupOperation operation, ExportToFolderRequest request) throws ExportBackupServiceException {
        // Starts true so that failures before the repository is read are described through
        // Utils.getDescription; only the detached branch makes the catch block use the raw
        // message, which is already the localized reason.
        boolean attached = true;
        try {
            this.operationService.register(operation);
            // Locks are taken before any check, so a refused lock ends the run before transporter
            // load is requested.
            LockContainer lockContainer = lockResources(request.getExportSources());
            operation.setLockContainer(lockContainer);

            // Get first Backup Object source
            BackupObject bo = InventoryUtils.get(this.gr, request.getExportSources().get(0).getBoVid());
            // Only the first source's repository is checked here, and its transporter host is the
            // one whose load is reserved below.
            BackupRepository br = gr.reattach(bo.getRepository());
            attached = br.getStateInfo().getAttached();

            // Attached check
            if (!attached) {
                String reason = Lang.get("exportbackup.operation.repository.maintenance.in.progress",
                                         br.getName(), Lang.get("exportbackup.execute.error.repository.detached"));
                throw new ExportBackupServiceException(reason);
            }

            // Accessible check
            if (br.getStateInfo().getState().isInaccessible()) {
                // An attached repository whose state is inaccessible is refused with the same
                // maintenance message but a different reason text.
                String reason = Lang.get("exportbackup.operation.repository.maintenance.in.progress",
                                         br.getName(), Lang.get("exportbackup.operation.repo.inaccessible"));
                throw new ExportBackupServiceException(reason);
            }

            // Asks for one generic-task load unit per export source on that host, so 3 sources ask
            // for 3 units.
            AssignTransporterLoadResponse response = assignTransporterLoad(operation, request.getExportSources().size(),
                                                                           bo, br.getTransporterHost());
            int maximumLoad = 0;
            // The allocation for the host is read only when something was allocated; otherwise the
            // maximum load stored on the operation stays 0.
            if (response.getAllocatedLoad().size() > 0) {
                maximumLoad = response.getAllocatedLoadFor(br.getTransporterHost().getId())
                        .getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
            }

            ///////////////////
            // Flow control
            ///////////////////

            if (operation.isStopped()) {
                // A stop requested while load was being assigned takes priority over the load
                // result.
                processOnStopOperation(operation);
            }
            else if (response.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                // Transporter load time out
                operation.setFailed(
                    Lang.get("exportbackup.operation.transporter.load.timeout", response.getResult()));
                // Any result other than SATISFIED, such as a timeout, fails the whole operation
                // before any export task is queued.
                processOnFailOperation(operation);
            }
            else if (response.getResult() == AssignTransporterLoadResponse.RESULT.SATISFIED) {
                // Get everything and go run
                operation.setTransporterLoadRequestId(response.getRequestId());
                operation.setMaxTransporterLoad(maximumLoad);
                // The descriptor for no specific activity and the backup object's getHvType value
                // gives the source-object label used in the started and finished events.
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService
                        .describe(EventConstants.ACTIVITY.NONE, bo.getHvType());
                operation.setSourceObject(jobTypeDescriptor.getSourceObject(false));
                // Passed on later to getFailReason and getCommonFailedReason through
                // isLinuxTransporter.
                operation.setLinuxTransporter(br.getTransporterHost().isLinuxTransporter());

                List<ExportBackupVmOperation> exportBackupVmOperations = createExportBackupVmOperations(operation, request);
                // The list is set before the stop callback is registered, because that callback
                // walks it and sets the stop flag on every object's plugin request.
                operation.setVmOperations(exportBackupVmOperations);

                // Callbacks
                operation.getProgressListener().addCallback(
                        reasons -> operation.getVmOperations().forEach(
                                vmOperation -> vmOperation.getPluginRequest().setStop(true)));

                // Run exports
                runExports(operation);
            }
        }
        catch (Throwable t) {
            // For a detached repository the message already holds the localized reason; any other
            // failure is described by Utils.getDescription.
            operation.setFailed(!attached ? t.getMessage() : Utils.getDescription(t));
            processOnFailOperation(operation);
            this.alerter.l7info("exportbackup.operation.fail",
                                operation.getUuid(), operation.getName(), Utils.getDescription(t));
            // The cause is wrapped again even when it is already an ExportBackupServiceException,
            // so callers find the original as its cause.
            throw new ExportBackupServiceException(t);
        }
        finally {
            // Has effect only once all exports have finished; tasks still running on the executor
            // keep the locks, registration and load until one of them finds everything done.
            cleanResourcesOnCompleteAll(operation);
        }
    }

    /**
     * Builds a non-job load request keyed by host id, e.g. 4 sources give a map from that host to
     * GENERIC_TASK 4. It passes the configured timeout, a stop listener and a description naming
     * the backup object, and returns the transporter service's response.
     */
    private AssignTransporterLoadResponse assignTransporterLoad(
            ExportBackupOperation operation, int size,
            BackupObject bo, TransporterHost transporterHost) {
        // Lets the transporter service check the operation's stop flag while it handles the
        // request.
        StopListener transportLoadStopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return operation.isStopped();
            }
        };

        Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
        mapLoad.put(transporterHost.getId(),
                    new LoadDetailsRequestHolder(
                        CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, size)));

        AssignTransporterNonJobLoadRequest loadRequest = new AssignTransporterNonJobLoadRequest(
            mapLoad, ExportBackupConstants.TRANSPORTER_LOAD_SECONDS_TIME_OUT,
            transportLoadStopListener, new RequestDescription("Export: " + bo.getName(), bo.getId()), false);
        return this.transporterService.assignTransporterNonJobLoad(loadRequest);
    }

    /*
     * *****************
     * Locking
     * *****************
     */

    private LockContainer lockResources(List<ExportSourceRequest> exportSourceRequests)
            throws ExportBackupServiceException{
        List<LockRequest> sharedLockRequests = getSharedLockRequestsByExportSourceRequests(exportSourceRequests);
        // The lock service gets all requests in one call and returns one container, which the
        // operation keeps for the unlock in cleanResourcesOnCompleteAll.
        LockContainer lockContainer = this.lockService.lock(sharedLockRequests, null);
        if (lockContainer.notGranted()) {
            String exceptionMessage = null;
            // A maintenance reason on the first blocking lock gives a maintenance message naming
            // the first source's repository; other reasons, or no blocking info, fall through to
            // the generic not-granted message.
            if (lockContainer.getFirstBlockingLockInfo() != null) {
                switch (lockContainer.getFirstBlockingLockInfo().getLockReason()) {
                    case SELF_HEALING:
                    case SPACE_RECLAIM:
                    case BACKUP_VERIFICATION:
                    case BACKUP_OBJECT_VERIFICATION:
                        exceptionMessage = Lang.get("exportbackup.operation.repository.maintenance.in.progress",
                                                    getBackupRepositoryName(exportSourceRequests.get(0)),
                                                    Lang.get("exportbackup.operation.repository.maintenance.in.progress.reason"));
                        break;
                }
            }
            if (exceptionMessage == null) {
                // Names the activity holding the blocking lock for the generic message.
                String reason = LockUtils.getBlockingActivity(lockContainer, this.gr);
                exceptionMessage = Lang.get("exportbackup.operation.lock.resource.not.granted.exception", reason);
            }
            throw new ExportBackupServiceException(exceptionMessage);
        }
        return lockContainer;
    }

    /**
     * Returns null when the request, its backup object or its repository is not found, so the
     * maintenance message may then carry null as the name.
     */
    private String getBackupRepositoryName(ExportSourceRequest exportSourceRequest) {
        if (exportSourceRequest == null) return null;
        BackupObject bo = InventoryUtils.get(this.gr, exportSourceRequest.getBoVid());
        if (bo == null) {
            return null;
        }
        BackupRepository br = this.gr.reattach(bo.getRepository());
        return br != null ? br.getName() : null;
    }

    /**
     * Builds four shared EXPORT_BACKUP lock requests per source, on backup object, savepoint,
     * repository and transporter host, all under one owner. Two sources give 8 requests, and a
     * repository shared by both appears twice. A null list gives no requests. A savepoint with a
     * set block size other than the default rejects the whole export before anything is locked.
     */
    private List<LockRequest> getSharedLockRequestsByExportSourceRequests(
            List<ExportSourceRequest> exportSourceRequests) throws ExportBackupServiceException {
        if (exportSourceRequests == null) {
            return Collections.emptyList();
        }

        List<LockRequest> lockRequests = new ArrayList<>(exportSourceRequests.size());
        LockOwner owner = LockOwner.create("Export backup session");
        for (ExportSourceRequest sourceRequest : exportSourceRequests) {
            BackupObject bo = InventoryUtils.getExisting(this.gr, sourceRequest.getBoVid());
            Savepoint sp = InventoryUtils.getExisting(this.gr, sourceRequest.getSpVid());
            if (sp.getBlockSize() != null && !sp.getBlockSize().equals(CommonConstants.DEFAULT_BLOCK_SIZE)) {
                throw new ExportBackupServiceException(
                        Lang.get("exportbackup.operation.not.supported.block.size"));
            }
            BackupRepository br = this.gr.reattach(bo.getRepository());
            TransporterHost th = this.gr.reattach(br.getTransporterHost());
            lockRequests.add(LockRequest.shared(bo, owner, LockingConstants.LOCK_REASON.EXPORT_BACKUP));
            lockRequests.add(LockRequest.shared(sp, owner, LockingConstants.LOCK_REASON.EXPORT_BACKUP));
            lockRequests.add(LockRequest.shared(br, owner, LockingConstants.LOCK_REASON.EXPORT_BACKUP));
            lockRequests.add(LockRequest.shared(th, owner, LockingConstants.LOCK_REASON.EXPORT_BACKUP));
        }
        return lockRequests;
    }

    /*
     * *****************
     * Exports
     * *****************
     */

    private void runExports(ExportBackupOperation operation) {

        // One monitor per runExports call, shared by every task of this operation, so outcome
        // counting and the completion decision run one task at a time.
        final Object LOCK = new Object();
        for (ExportBackupVmOperation vmOperation : operation.getVmOperations()) {
            String taskNameKey = Lang.get("exportbackup.operation.subtask", vmOperation.getBoName());
            // Tasks run after this method returns, so runOperation can reach its finally block
            // while they are still running.
            this.taskExecutorService.queue(taskNameKey, factory -> {
               CommonExportRequest pluginRequest = vmOperation.getPluginRequest();
               // Any throwable, including an interrupt while waiting for load, marks this object
               // failed in the catch block.
               try {
                   // Waiting until the available transporter load
                   waitAvailableTransporterLoad(operation);

                   // Run export or stop export
                   if (operation.isStopped()) {
                       // A stop seen after the wait skips the plugin call, and the object ends as
                       // stopped rather than failed.
                       vmOperation.exportStopped();
                   }
                   else {
                       this.alerter.l7info("exportbackup.operation.running.plugin.request.start",
                                           operation.getUuid(), vmOperation.getBoName(), String.valueOf(pluginRequest));
                       // Blocks until the subclass's plugin export returns; the success counter is
                       // raised before the object is marked completed.
                       runExport(pluginRequest);
                       operation.exportSuccess();
                       vmOperation.exportCompleted();
                       this.alerter.l7info("exportbackup.operation.running.plugin.request.success",
                                           operation.getUuid(), vmOperation.getBoName(), String.valueOf(pluginRequest));
                   }
               }
               catch (Throwable t) {
                   this.alerter.error(t);
                   this.alerter.l7error("exportbackup.operation.running.plugin.request.fail",
                                        operation.getUuid(), vmOperation.getBoName(), String.valueOf(pluginRequest));
                   // The per-object reason is set outside the monitor; only the shared counters
                   // and the common reason are guarded.
                   vmOperation.exportFailedWithReason(getFailReason(t, pluginRequest, operation.isLinuxTransporter()));
                   synchronized (LOCK) {
                       // The first error classed as common sets one shared reason for the
                       // operation; later common errors and all other errors are counted through
                       // exportFail.
                       if (operation.getCommonReason() == null && ExportBackupUtils.isCommonFailedError(t)) {
                           operation.exportFailedWithCommonReason(getCommonFailedReason(t, pluginRequest, operation.isLinuxTransporter()));
                       }
                       else {
                           operation.exportFail();
                       }
                   }
               }
               finally {
                   synchronized (LOCK) {
                       // Emits the finished event from the object's current state, where INITIAL
                       // is reported as FAILED.
                       processOnFinishVmOperation(operation, vmOperation);

                       // An object still in its initial state has been neither completed, stopped
                       // nor failed, so it gets the generic reason built from its plugin request
                       // and is counted as failed.
                       if (vmOperation.isInitialState()) {
                           String failedReason = ExportBackupUtils.getGenericFailedReason(pluginRequest);
                           vmOperation.exportFailedWithReason(failedReason);
                           operation.exportFail();
                       }

                       // Release resources
                       cleanResourcesOnCompleteAll(operation);

                       // On complete all
                       if (!operation.hasProcessedOnCompleteAllOrStopAlready()) {
                           // This block runs only while the operation has not yet recorded its
                           // final handling. Stop is checked first, so a stopped operation gets
                           // stop handling even if some exports had already finished.
                           if (operation.isStopped()) {
                               processOnStopOperation(operation);
                               operation.hasProcessedOnStop();
                               this.alerter.l7info("exportbackup.operation.stop",
                                                   operation.getUuid(), operation.getName());
                           }
                           else if (operation.isFinishAllExports()) {
                               // setSucceeded is called even for partial results; the count check
                               // below then turns the outcome into a failure.
                               operation.setSucceeded();
                               // Example: 5 objects with 3 successes fail the operation with the
                               // summary of its recorded reasons; only 5 successes out of 5
                               // complete it.
                               if (operation.getSuccessExports() < operation.getVmOperations().size()) {
                                   // When a common reason exists, it replaces every object's
                                   // reason before the summary is built.
                                   synchronizeCommonFailedReason(operation);
                                   operation.setFailed(collectFailReasons(operation));
                                   processOnFailOperation(operation);
                               }
                               else {
                                   processOnCompleteOperation(operation);
                               }
                               operation.hasProcessedOnCompleteAll();
                               // Logs the run time in whole seconds since the operation started.
                               this.alerter.l7info("exportbackup.operation.done",
                                       operation.getUuid(), operation.getName(),
                                       Seconds.secondsBetween(operation.getStarted(), DatetimeUtils.getCurrentDatetime()).getSeconds());
                           }
                       }
                   }
               }
            });
        }
    }

    /**
     * Short-circuit order matters: each pass tries for a load slot first. The loop also ends
     * without a slot when the operation is stopped or succeeded, leaving the caller to check the
     * stop flag. An interrupt during the sleep throws InterruptedException, which the task treats
     * as a failure.
     */
    private void waitAvailableTransporterLoad(ExportBackupOperation operation) throws InterruptedException {
        while (!operation.increaseRunningTransporterLoad() && !operation.isStopped() && !operation.isSucceeded()) {
            Thread.sleep(ExportBackupConstants.TRANSPORTER_LOAD_WAIT_AVAILABLE);
        }
    }

    /**
     * Reached from runOperation's finally and from every task's finally, but acts only when
     * isFinishAllExports holds. It then unlocks the container, unregisters the operation and
     * returns the reserved transporter load by its request id.
     */
    private void cleanResourcesOnCompleteAll(ExportBackupOperation operation) {
        if (operation.isFinishAllExports()) {
            // Unlock all resources
            this.lockService.unlock(operation.getLockContainer());
            // Unregister from ops service
            this.operationService.unregister(operation);
            // Remove transporter load
            this.transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(operation.getTransporterLoadRequestId()));
        }
    }

    /**
     * The total in the summary is the number of per-object operations, not the number of recorded
     * reasons.
     */
    private String collectFailReasons(ExportBackupOperation operation) {
        return getSummaryFailedReasons(operation.getFailedReasons(), operation.getVmOperations().size());
    }

    /**
     * With more than one reason, a localized header with the failed and total counts comes first,
     * then one line per reason. Two of 5 give the header, then newline plus " - a", then newline
     * plus " - b". With exactly one reason, that reason alone is returned. An empty list makes
     * get(0) throw IndexOutOfBoundsException.
     */
    private String getSummaryFailedReasons(List<String> failedReasons, int totalOfVmOperations) {
        StringBuilder sb = new StringBuilder();
        if (failedReasons.size() > 1) {
            sb.append(Lang.get("exportbackup.operation.fail.reason", failedReasons.size(), totalOfVmOperations));
            failedReasons.forEach(s -> sb.append("\n - ").append(s));
        }
        else {
            sb.append(failedReasons.get(0));
        }
        return sb.toString();
    }

    /**
     * When a common reason was set, it overwrites the reason of every object, completed ones
     * included.
     */
    private void synchronizeCommonFailedReason(ExportBackupOperation operation) {
        if (operation.getCommonReason() != null) {
            operation.getVmOperations().forEach(o -> o.setFailedReason(operation.getCommonReason()));
        }
    }

    /*
     * *****************
     * Create export backup vm operations
     * *****************
     */

    protected abstract List<ExportBackupVmOperation> createExportBackupVmOperations(
            ExportBackupOperation operation, ExportToFolderRequest request) throws ExportBackupServiceException;

    /*
     * *****************
     * Run exports
     * *****************
     */

    protected abstract void runExport(CommonExportRequest pluginRequest)
            throws PluginServiceException, GenericException;

    /*
     * *****************
     * Additions
     * *****************
     */

    protected ExportSource convertToExportSourcePlugin(ExportSourceRequest exportSourceRequest)
            throws ExportBackupServiceException {
        // Any error while resolving the backup object, savepoint or disks, or while building the
        // result, is wrapped in ExportBackupServiceException.
        try {
            BackupObject bo = InventoryUtils.get(this.gr, exportSourceRequest.getBoVid());
            Savepoint sp = InventoryUtils.get(this.gr, exportSourceRequest.getSpVid());
            // Disk identifiers keep the order of the request's disk vids.
            List<String> diskIdentifiers = new ArrayList<>(exportSourceRequest.getSpDiskVids().size());
            for (String diskVid : exportSourceRequest.getSpDiskVids()) {
                Disk disk = InventoryUtils.get(this.gr, diskVid);
                diskIdentifiers.add(disk.getIdentifier());
            }

            BackupRepository br = this.gr.reattach(bo.getRepository());
            return new ExportSource()
                    .setBr(PluginDtoHelperService.toPluginType(br, false))
                    .setBackupUuid(bo.getUuid())
                    .setSavepointUuid(sp.getUuid())
                    .setDiskIdentifiers(diskIdentifiers);
        }
        catch (Throwable t) {
            throw new ExportBackupServiceException(t);
        }
    }

    private ExportSourceJsonDto convertToExportSourceJsonDto(ExportSourceRequest exportSourceRequest) {
        // A null request maps to null, so the list built from several requests may hold null
        // entries.
        return exportSourceRequest == null ? null :
                new ExportSourceJsonDto()
                        .setBoVid(exportSourceRequest.getBoVid())
                        .setSpVid(exportSourceRequest.getSpVid())
                        .setSpDiskVids(exportSourceRequest.getSpDiskVids());
    }

    /**
     * Maps the object's final state to an event status: INITIAL counts as FAILED, and any state
     * not listed throws FeatureNotSupportedException.
     */
    private void processOnFinishVmOperation(ExportBackupOperation operation, ExportBackupVmOperation vmOperation) {
        ExportBackupConstants.OPERATION_STATUS status;
        switch (vmOperation.getState()) {
            case STOPPED:
                status = ExportBackupConstants.OPERATION_STATUS.STOPPED;
                break;
            case COMPLETED:
                status = ExportBackupConstants.OPERATION_STATUS.COMPLETED;
                break;
            case INITIAL:
            case FAILED:
                status = ExportBackupConstants.OPERATION_STATUS.FAILED;
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        this.alerter.eventInfo(EventConstants.SOURCE.EXPORT_BACKUP,
                new ExportBackupVmFinishedEvent(operation.getSourceObject(), vmOperation.getBoName(),
                        status, vmOperation.getFailedReason()));
    }

    /**
     * Returns null when no backup object exists for the request's vid.
     */
    protected String getBackupObjectName(ExportSourceRequest request) {
        BackupObject bo = InventoryUtils.get(this.gr, request.getBoVid());
        if (bo == null) {
            return null;
        }
        return bo.getName();
    }

    /*
     * *****************
     * Complete all or stop
     * *****************
     */

    protected abstract void processOnStopOperation(ExportBackupOperation operation);

    /**
     * Called from the task that finds every export done and all of them successful.
     */
    protected abstract void processOnCompleteOperation(ExportBackupOperation operation);

    /**
     * Called for failures in runOperation, including a transporter load timeout, and from the task
     * that finds some exports unsuccessful.
     */
    protected abstract void processOnFailOperation(ExportBackupOperation operation);

    /*
     * *****************
     * Plugin and progress listener
     * *****************
     */

    protected ExportProgressListener getExportProgressListener(ExportBackupOperation exportBackupOperation,
                                                               ExportBackupVmOperation exportBackupVmOperation) {
        return new ExportProgressListener() {
            @Override
            public void exportStarted() {
                exportBackupVmOperation.exportStarted();
            }

            // Progress here counts in hundredths of the listeners' unit. The total adds this
            // object's raw progress to each other object's current progress times 100, then
            // divides by objects times 100. Example: 2 objects, this one at 5000 and the other at
            // 100, give (5000 + 10000) / 200 = 75 for the operation. This object gets 5000 / 100 =
            // 50. Integer division truncates.
            public void report(int progress) {
                int totalProgress = 0;
                for (ExportBackupVmOperation vmOperation : exportBackupOperation.getVmOperations()) {
                    // Objects are matched by uuid ignoring case, so this object's own stored value
                    // is replaced by the fresh progress.
                    if (vmOperation.getUuid().equalsIgnoreCase(exportBackupVmOperation.getUuid())) {
                        totalProgress += progress;
                    }
                    else {
                        totalProgress += vmOperation.getProgressListener().getCurrentProgress() * 100;
                    }
                }
                exportBackupOperation.getProgressListener().report(
                        totalProgress / (exportBackupOperation.getVmOperations().size() * 100));

                exportBackupVmOperation.getProgressListener().report(progress / 100);
            }
        };
    }

    protected List<ExportSourceJsonDto> convertToExportSourceJsonDtos(List<ExportSourceRequest> exportSourceRequests) {
        if (exportSourceRequests == null || exportSourceRequests.isEmpty()) {
            return Collections.emptyList();
        }
        List<ExportSourceJsonDto> sources = new ArrayList<>(exportSourceRequests.size());
        exportSourceRequests.forEach(exportSourceDto -> sources.add(convertToExportSourceJsonDto(exportSourceDto)));
        return sources;
    }

    /**
     * Creates a new universal plugin instance on each call, logging through both alerters, and
     * returns its export service.
     */
    protected ExportBackupService getPluginExportBackupService() throws PluginServiceException {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        UniversalPlugin plugin = (UniversalPlugin) this.pluginService.createPluginInstance(
                PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
        return plugin.getExportBackupService();
    }

    protected ProgressListener getProgressListener() {
        // A 0 to 100 listener with no callback.
        return ProgressListener.create(0, 100, null);
    }

    /**
     * Emits the started event as soon as this is called. It returns a 0 to 100 listener whose
     * updates write progress into that same event as the system account. Event service errors are
     * logged and do not reach the caller that reports progress.
     */
    protected ProgressListener getVmOperationProgressListener(String sourceObject, String boName) {
        Event event = alerter.eventInfo(EventConstants.SOURCE.EXPORT_BACKUP,
                new ExportBackupVmStartedEvent(sourceObject, boName));
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return ProgressListener.create(0, 100, progress -> new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                try {
                    alerter.updateProgressAndDescription(event, progress, null);
                } catch (EventServiceException e) {
                    alerter.error(e);
                }
                return null;
            }
        }.runAsSystemNoException(accountInfo.getTenantIdentifier()));
    }

    /*
     * *****************
     * On fail
     * *****************
     */

    protected abstract String getFailReason(Throwable t, Request request, boolean isLinuxTransporter);

    /*
     * *****************
     * Common fail
     * *****************
     */

    protected abstract String getCommonFailedReason(Throwable t, Request request, boolean isLinuxTransporter);

}
