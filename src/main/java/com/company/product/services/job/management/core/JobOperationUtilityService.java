/*
 * Builds deferred cleanup tasks for a job's target items and for the plugin-held custom state of
 * its source objects, and derives names for target objects. Target removal collects target VIDs
 * from the job's objects inside a resolver read, removes VIDs that other jobs still depend on,
 * resolves the rest to inventory items, and chooses backup-object removal or VM destruction by job
 * type. Custom-state cleanup snapshots each object's VID, state bytes and hypervisor type, then
 * passes each state to the job service of the matching plugin, caching one job service per plugin
 * type for the run. A returned TaskClosure does nothing until it is run, and null means there is
 * nothing to do. Plugin, host-lookup and removal errors for one item are logged through the
 * alerter and the loop goes on to the next item.
 */
package com.company.product.services.job.management.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.exception.HypervisorVmIsRunningException;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class JobOperationUtilityService {

    /**
     * Destroys target VMs in the tasks built by createVmRemoveTask.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private GetDependentJobsOperation getDependentJobsOperation;
    /**
     * Receives every per-item error logged by the cleanup loops, plus the skip report written by
     * filterVidList.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    /**
     * Used only as the second log sink of the PluginLogServiceImpl given to plugin instances.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    /**
     * Reattaches detached entities and runs read and write transactions; also used to look up
     * inventory items by VID.
     */
    @Autowired
    protected GenericResolver gr;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    /**
     * Used to delete the replication journal before a job's targets are removed.
     */
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    /**
     * Covers only the direct targets of the job's objects, since collectVidList is called with
     * includedChild false.
     */
    public TaskClosure createRemovalTaskForJobTargets(final Job job, final BackupObject.REMOVE_ACTION removeAction)
            throws JobServiceException {
        try {
            // Objects are read from a reattached job inside gr.readAndReturn, so the object graph
            // is walked within the resolver's read scope.
            List<String> vidList = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) collectVidList(gr.reattach(job), false);
                }
            });
            // The journal is deleted before the VIDs are filtered and the task is built, so it
            // happens even when the method returns null because every target is blocked.
            realtimeReplicationJobService.deleteJournal(job);
            return createRemovalTaskForJobTargets(job, vidList, removeAction);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * The given list is changed in place: VIDs that another job depends on are removed. For
     * example, with targets [a, b] where b is also used by another job, the list becomes [a] and
     * only a is removed. Returns null when no VIDs remain.
     */
    public TaskClosure createRemovalTaskForJobTargets(final Job job, List<String> explicitTargets,
                                                      BackupObject.REMOVE_ACTION removeAction) throws JobServiceException {
        filterVidList(job, explicitTargets);
        return explicitTargets.isEmpty() ? null
                : createRemovalTaskFor(job.getType(), explicitTargets, job.getTargetStorageType(), removeAction);
    }

    /**
     * Collects the objects with custom state inside a read on the reattached job, then builds the
     * task through the list variant, which skips objects already marked for backup-object removal.
     */
    public TaskClosure createRemovalTaskForJobCustomStates(final Job job) throws JobServiceException {
        try {
            List<SourceObject> jobObjectsHaveCustomState = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) collectJobObjectsHaveCustomState(gr.reattach(job));
                }
            });
            return createRemovalTaskForJobCustomStates(job, jobObjectsHaveCustomState);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Runs the cleanup in the caller's thread instead of returning a task. Plugin cleanup runs
     * first, and the stored state is cleared afterwards.
     */
    public void cleanupCustomStates(Job job) throws JobServiceException {
        try {
            Job localJob = gr.reattach(job);
            List<SourceObject> jobObjectsHaveCustomState = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) collectJobObjectsHaveCustomState(localJob);
                }
            });
            // Holders are built outside the read closure; addCustomStateHolder may look up a
            // BackupObject through gr for backup VIDs.
            List<CustomStateHolder> customStateHolders = new ArrayList<CustomStateHolder>(jobObjectsHaveCustomState.size());
            jobObjectsHaveCustomState.forEach((jobObject) -> {
                addCustomStateHolder(localJob, customStateHolders, jobObject);
            });
            cleanupCustomStates(localJob.getType(), customStateHolders, job.getTargetStorageType());
            // The state is cleared even for items whose plugin cleanup failed, because
            // cleanupCustomStates logs PluginServiceException and GenericException and does not
            // rethrow them.
            gr.write(() -> {
                jobObjectsHaveCustomState.forEach((jobObject) -> {
                    jobObject.setCustomState(null);
                    gr.save(jobObject);
                });
            });
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Returns null for an empty list without building anything.
     */
    public TaskClosure createRemovalTaskForJobCustomStates(final Job job, List<SourceObject> explicitJobObjects) {
        return explicitJobObjects.isEmpty() ? null : createCustomStatesRemovalTaskFor(job, explicitJobObjects);
    }

    /**
     * Variant in which one hypervisor type applies to every object, so no per-object backup lookup
     * is made.
     */
    public TaskClosure createRemovalTaskForJobCustomStates(final Job.TYPE jobType, CommonConstants.HvType hvType,
                                                           List<? extends SourceObject> explicitSourceObjects,
                                                           Job.TARGET_STORAGE_TYPE targetStorageType) {
        return explicitSourceObjects.isEmpty() ? null
                : createCustomStatesRemovalTaskFor(jobType, hvType, explicitSourceObjects, targetStorageType);
    }

    /**
     * Takes top-level objects with non-null state and, only under those, children with non-null
     * state. For example, parent P (state) with children C1 (state) and C2 (none), plus parent Q
     * (none) with child D (state), gives [P, C1]; D is not collected because Q has no state.
     */
    private List<SourceObject> collectJobObjectsHaveCustomState(Job job) throws JobServiceException {
        try {
            List<SourceObject> sourceObjects = new ArrayList<SourceObject>();
            List<SourceObject> jobObjects = job.getObjects().stream().filter(jo -> jo.getCustomState() != null)
                    .collect(Collectors.toList());
            if (jobObjects.size() > 0) {
                sourceObjects.addAll(jobObjects);
                for (SourceObject so : jobObjects) {
                    if (so.getChildren() != null && so.getChildren().size() > 0) {
                        List<SourceObject> children = so.getChildren().stream()
                                .filter(child -> child.getCustomState() != null).collect(Collectors.toList());
                        if (children.size() > 0) {
                            sourceObjects.addAll(children);
                        }
                    }
                }
            }
            return sourceObjects;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Snapshot of what one plugin cleanup call needs, taken when the task is built so that the
     * task does not read the entity again when it runs. Setters return this so they can be
     * chained.
     */
    private class CustomStateHolder {
        private String sourceVid;
        private byte[] customState;
        private CommonConstants.HvType hvType;

        public CustomStateHolder() {
        }

        public CommonConstants.HvType getHvType() {
            return hvType;
        }

        public CustomStateHolder setHvType(CommonConstants.HvType hvType) {
            this.hvType = hvType;
            return this;
        }

        public String getSourceVid() {
            return sourceVid;
        }

        public CustomStateHolder setSourceVid(String sourceVid) {
            this.sourceVid = sourceVid;
            return this;
        }

        public byte[] getCustomState() {
            return customState;
        }

        public CustomStateHolder setCustomState(byte[] customState) {
            this.customState = customState;
            return this;
        }

    }

    /**
     * Objects whose getRemoveBoDatetime is set are skipped. If none remain, null is returned and
     * no task is built.
     */
    private TaskClosure createCustomStatesRemovalTaskFor(Job job, List<SourceObject> sourceObjects) {
        if (sourceObjects.size() == 0) {
            return null;
        }

        List<CustomStateHolder> customStateHolders = new ArrayList<>(sourceObjects.size());
        for (SourceObject sourceObject : sourceObjects) {
            if (sourceObject.getRemoveBoDatetime() != null) {
                continue;
            }
            addCustomStateHolder(job, customStateHolders, sourceObject);
        }

        if (customStateHolders.size() == 0) {
            return null;
        }

        // The job type is captured now, but job.getTargetStorageType() is called inside the
        // lambda, so the storage type is read when the task runs.
        final Job.TYPE jobType = job.getType();
        return (factory) -> {
            cleanupCustomStates(jobType, customStateHolders, job.getTargetStorageType());
        };
    }

    /**
     * For a backup-inventory VID, the hypervisor type comes from the existing BackupObject; for
     * any other VID, the job's hypervisor type is used.
     */
    private void addCustomStateHolder(Job job, List<CustomStateHolder> customStateHolders,
            SourceObject sourceObject) {
        CommonConstants.HvType hvType = InventoryTypeService.isBackup(sourceObject.getSourceVid())
                ? ((BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid())).getHvType()
                : job.getHvType();
        CustomStateHolder customStateHolder = new CustomStateHolder();
        customStateHolder.setSourceVid(sourceObject.getSourceVid()).setCustomState(sourceObject.getCustomState())
                .setHvType(hvType);
        customStateHolders.add(customStateHolder);
    }

    /**
     * Job services are cached per plugin type for this call. A plugin that does not implement
     * SupportsJobExecution is not cached, so it is created again for each later holder of that
     * type and those holders are skipped.
     */
    private void cleanupCustomStates(Job.TYPE jobType, List<CustomStateHolder> customStateHolders,
            Job.TARGET_STORAGE_TYPE targetStorageType) {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        Map<PluginConstants.PLUGIN_TYPE, com.company.product.api.plugin.features.job.JobService> pluginTypeJobServiceMap = new HashMap<>(4);
        for (CustomStateHolder customStateHolder : customStateHolders) {
            try {
                PluginConstants.PLUGIN_TYPE pluginType = PluginDtoHelperService.toPluginType(customStateHolder.getHvType());
                com.company.product.api.plugin.features.job.JobService jobService = pluginTypeJobServiceMap.get(pluginType);
                if (jobService == null) {
                    Plugin plugin = pluginService.createPluginInstance(pluginType, pluginLogService);
                    if (plugin instanceof SupportsJobExecution) {
                        jobService = ((SupportsJobExecution) plugin).getJobService();
                        pluginTypeJobServiceMap.put(pluginType, jobService);
                    }
                }
                if (jobService != null) {
                    // The plugin job type depends on both the job type and the target storage
                    // type.
                    PluginConstants.JOB_TYPE pluginJobType = PluginDtoHelperService.toPluginType(jobType, targetStorageType);
                    HostInfo hostInfo = null;
                    // A failed host lookup, including a hypervisor type with no registered
                    // integration, is logged, and cleanup still runs with a null HostInfo.
                    try {
                        HypervisorDiscoveryIntegration integration = integrationLocatorService
                                .getIntegrations(HypervisorDiscoveryIntegration.class)
                                .get(customStateHolder.getHvType());
                        hostInfo = integration.getHostInfoByVid(customStateHolder.getSourceVid());
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                    CleanupJobRequest request = new CleanupJobRequest(pluginJobType,
                            customStateHolder.getCustomState(), hostInfo);
                    jobService.cleanup(request);
                }
            } catch (PluginServiceException | GenericException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Pairs of VID and state bytes are captured when the task is built. The hypervisor type is
     * shared by all items, so every item maps to the same plugin type and uses the same cached job
     * service.
     */
    private TaskClosure createCustomStatesRemovalTaskFor(final Job.TYPE jobType, final CommonConstants.HvType hvType,
                                                         List<? extends SourceObject> sourceObjects, final Job.TARGET_STORAGE_TYPE targetStorageType) {
        if (sourceObjects.size() == 0) {
            return null;
        }

        final List<Pair<String, byte[]>> customStates = new ArrayList<>(sourceObjects.size());
        for (SourceObject sourceObject : sourceObjects) {
            customStates.add(new ImmutablePair<>(sourceObject.getSourceVid(), sourceObject.getCustomState()));
        }

        // Each run creates its own log service and job-service cache, then follows the same
        // per-item steps as cleanupCustomStates.
        return (factory) -> {
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            Map<PluginConstants.PLUGIN_TYPE, com.company.product.api.plugin.features.job.JobService> pluginTypeJobServiceMap = new HashMap<>(4);
            for (Pair<String, byte[]> customState : customStates) {
                try {
                    PluginConstants.PLUGIN_TYPE pluginType = PluginDtoHelperService.toPluginType(hvType);
                    com.company.product.api.plugin.features.job.JobService jobService = pluginTypeJobServiceMap.get(pluginType);
                    if (jobService == null) {
                        Plugin plugin = pluginService.createPluginInstance(pluginType, pluginLogService);
                        if (plugin instanceof SupportsJobExecution) {
                            jobService = ((SupportsJobExecution) plugin).getJobService();
                            pluginTypeJobServiceMap.put(pluginType, jobService);
                        }
                    }
                    if (jobService != null) {
                        PluginConstants.JOB_TYPE pluginJobType = PluginDtoHelperService.toPluginType(jobType, targetStorageType);
                        HostInfo hostInfo = null;
                        try {
                            HypervisorDiscoveryIntegration integration = integrationLocatorService
                                    .getIntegrations(HypervisorDiscoveryIntegration.class).get(hvType);
                            hostInfo = integration.getHostInfoByVid(customState.getOne());
                        } catch (Exception e) {
                            alerter.error(e);
                        }
                        CleanupJobRequest request = new CleanupJobRequest(pluginJobType, customState.getTwo(),
                                hostInfo);
                        jobService.cleanup(request);
                    }
                } catch (PluginServiceException | GenericException e) {
                    alerter.error(e);
                }
            }
        };
    }

    /**
     * Returns without queueing anything when the object has no state, or when the task is null
     * because the object is marked for backup-object removal. The task is queued under a system
     * account, and this method returns before the cleanup runs.
     */
    public void cleanupCustomState(Job job, SourceObject sourceObject) {
        if (sourceObject.getCustomState() == null) {
            return;
        }

        TaskClosure removeCustomStateTask = createRemovalTaskForJobCustomStates(job,
                CollectionUtils.arl(new SourceObject[]{sourceObject}));
        if (removeCustomStateTask != null) {
            String taskName = Lang.get("services.job.task.jo.custom.state.removal",
                    new Object[]{job.getName()});
            taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), removeCustomStateTask);
        }
    }

    public void cleanupCustomState(SiteRecoveryAction action, SourceObject actionObject) throws JobServiceException {
        // The object is reattached so that the current stored state is checked, not the state held
        // by the caller's copy.
        actionObject = gr.reattach(actionObject);
        if (actionObject.getCustomState() == null) {
            return;
        }

        cleanupCustomState(action, CollectionUtils.arl(new SourceObject[]{actionObject}));
    }

    /**
     * Always uses the REPLICATION job type with the action's hypervisor type; the storage type
     * comes from the reattached job. An empty list queues nothing.
     */
    public void cleanupCustomState(SiteRecoveryAction action, List<? extends SourceObject> actionObjects) {
        Job job = gr.reattach(action.getJob());
        TaskClosure removeCustomStateTask = createRemovalTaskForJobCustomStates(Job.TYPE.REPLICATION,
                action.getHvType(), actionObjects, job.getTargetStorageType());
        if (removeCustomStateTask != null) {
            String taskName = Lang.get("services.job.task.ao.custom.state.removal",
                    new Object[]{action.getName(), job.getName()});
            taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), removeCustomStateTask);
        }
    }

    /**
     * When includedChild is true, each object's child target VIDs are added before its own target
     * VID. Null or empty VIDs are skipped, duplicates are kept, and a non-empty invalid VID aborts
     * the whole collection as a wrapped FeatureNotSupportedException. Example: includedChild true,
     * object target v1 with child targets c1 and "" gives [c1, v1].
     */
    public List<String> collectVidList(Job job, boolean includedChild) throws JobServiceException {
        try {
            List<String> candidateVidSet = new ArrayList<String>();
            for (JobObject jo : job.getObjects()) {
                if (includedChild && jo.getChildren() != null && jo.getChildren().size() > 0) {
                    for (ChildJobObject childJobObject : jo.getChildren()) {
                        String childTargetVid = childJobObject.getTargetVid();
                        if (ValidationUtils.isValidVid(childTargetVid)) {
                            candidateVidSet.add(childTargetVid);
                        } else if (!StringUtils.isEmpty(childTargetVid)) {
                            throw new FeatureNotSupportedException(
                                    "Non-empty non-VID is not supported: " + childTargetVid);
                        }
                    }
                }
                String targetVid = jo.getTargetVid();
                if (ValidationUtils.isValidVid(targetVid)) {
                    candidateVidSet.add(targetVid);
                } else if (!StringUtils.isEmpty(targetVid)) {
                    throw new FeatureNotSupportedException("Non-empty non-VID is not supported: " + targetVid);
                }
            }
            return candidateVidSet;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    private void filterVidList(Job job, List<String> vidList) throws JobServiceException {
        try {
            // The job itself is excluded, so its own use of its targets does not count as a
            // dependency.
            GetDependentJobsRequest request = new GetDependentJobsRequest().setVidList(vidList)
                    .setExcludeJob(job).setFilter(Job.FILTER_TYPE.ALL);
            GetDependentJobsResponse response = getDependentJobsOperation.run(request);
            // Removes every occurrence of each blocking VID from the caller's list.
            vidList.removeAll(response.getBlockingVidList());
            // Logs the skipped VIDs, the jobs that block them and the VIDs that will still be
            // removed, rendered through prettyEmpty when empty.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{job}), "services.job.remove.will.skip",
                    new Object[] { RenderingUtils.prettyEmpty(StringUtils.join(response.getBlockingVidList(), ",")),
                            RenderingUtils.prettyEmpty(StringUtils.join(response.getBlockingJobs(), ",")),
                            RenderingUtils.prettyEmpty(StringUtils.join(vidList, ",")) });
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * VIDs with no inventory item are dropped, and the HashSet merges repeated items, so the task
     * acts at most once per item.
     */
    private TaskClosure createRemovalTaskFor(final Job.TYPE jobType, Collection<String> vidList,
                                             final Job.TARGET_STORAGE_TYPE targetStorageType, final BackupObject.REMOVE_ACTION removeAction) {
        TaskClosure taskClosure;
        Set<Identifiable> candidateList = new HashSet<Identifiable>(10);
        for (String vid : vidList) {
            Identifiable targetItem = InventoryUtils.get(gr, vid);
            if (targetItem != null) {
                candidateList.add(targetItem);
            }
        }

        if (candidateList.isEmpty()) {
            return null;
        }

        taskClosure = null;
        switch (jobType) {
            case BACKUP:
            case BACKUP_COPY:
                taskClosure = createBackupRemoveTask(candidateList, removeAction);
                break;
            // Tape recovery to disk yields backup objects; to any other storage type it yields
            // VMs.
            case RECOVERY_VMS_FROM_TAPE:
                if (Job.TARGET_STORAGE_TYPE.DISK == targetStorageType) {
                    taskClosure = createBackupRemoveTask(candidateList, removeAction);
                } else {
                    taskClosure = createVmRemoveTask(candidateList);
                }
                break;
            case RECOVERY_VMS:
            case REPLICATION:
            case REPLICA_FAILOVER:
            case REPLICA_FAILBACK:
            case REAL_TIME_REPLICATION:
            case REAL_TIME_REPLICA_FAILOVER:
                taskClosure = createVmRemoveTask(candidateList);
                break;
            // The candidate list is never empty at this point, so a FLASH_BOOT job with any
            // resolved target always throws here, at task creation time.
            case FLASH_BOOT:
                if (!candidateList.isEmpty()) {
                    throw new FeatureNotSupportedException("cannot remove target VMs for job type " + jobType);
                }
                break;
            default:
                throw new FeatureNotSupportedException("cannot remove target items for job type " + jobType);
        }

        return taskClosure;
    }

    /**
     * Each candidate is cast to BackupObject. BackupService is taken from the factory when the
     * task runs. Each removal is synchronous, destroys the object and requests a volatile object
     * on failure; any Throwable is logged and the next item is processed.
     */
    private TaskClosure createBackupRemoveTask(Collection<Identifiable> candidates, final BackupObject.REMOVE_ACTION removeAction) {
        return candidates.isEmpty() ? null : (factory) -> {
            BackupService bean = factory.getBean(BackupService.class);
            for (Identifiable item : candidates) {
                RemoveBackupObjectRequest request = new RemoveBackupObjectRequest(
                        removeAction).setBo((BackupObject) item).setDestroy(true);
                request.setCreateVolatileObjectOnFailure(true);
                request.setAsync(false);
                try {
                    bean.removeBackupObject(request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        };
    }

    /**
     * Each candidate is cast to SourceItem. Only the two hypervisor exception types are caught per
     * item; other exceptions end the task.
     */
    private TaskClosure createVmRemoveTask(Collection<Identifiable> candidates) {
        return candidates.isEmpty() ? null : (factory) -> {
            for (Identifiable item : candidates) {
                try {
                    DestroyVirtualMachineRequest request = new DestroyVirtualMachineRequest((SourceItem) item);
                    request.setCreateVolatileObjectOnFailure(true);
                    hypervisorDiscoveryService.destroyVirtualMachine(request);
                } catch (HypervisorDiscoveryServiceException | HypervisorVmIsRunningException e) {
                    alerter.error(e);
                }
            }
        };
    }

    /**
     * A null naming type, or ASIS, keeps the source name. APPEND_AFTER adds a suffix read from
     * settings under the master system account. Any other naming type returns customName as it is.
     */
    public String createTargetObjectName(Job.TYPE jobType, JobOptions.NAMING_TYPE namingType, String sourceName, String customName) {
        String targetObjectName;
        if (namingType == null) {
            targetObjectName = sourceName;
        } else {
            switch (namingType) {
                case ASIS:
                    targetObjectName = sourceName;
                    break;
                case APPEND_AFTER:
                    String suffix;
                    // Suffixes exist only for recovery and replication job types; any other job
                    // type throws even though a name was requested.
                    switch (jobType) {
                        case RECOVERY_VMS_FROM_TAPE:
                        case RECOVERY_VMS:
                        case FLASH_BOOT:
                            suffix = (String) new RunAsClosure() {
                                @Override
                                public <T> T execute() throws Exception {
                                    return (T) settingsService
                                            .getValue("system.job.recovered.vm.suffix");
                                }
                            }.runAsMasterSystemNoException();
                            break;
                        case REPLICATION:
                        case REAL_TIME_REPLICATION:
                            suffix = (String) new RunAsClosure() {
                                @Override
                                public <T> T execute() throws Exception {
                                    return (T) settingsService.getValue("system.job.replica.vm.suffix");
                                }
                            }.runAsMasterSystemNoException();
                            break;
                        default:
                            throw new FeatureNotSupportedException(
                                    "unsupported job type for target VM name generation: " + jobType);
                    }
                    // A null suffix leaves the source name unchanged. For example, source "web01"
                    // with suffix "-r" gives "web01-r".
                    targetObjectName = sourceName + (suffix == null ? "" : suffix);
                    break;
                default:
                    targetObjectName = customName;
                    break;
            }
        }
        return targetObjectName;
    }

}
