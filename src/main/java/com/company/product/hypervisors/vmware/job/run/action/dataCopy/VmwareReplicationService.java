/*
 * Turns VMware replication job settings into plugin execution requests and, after a run, records
 * the resulting replica VM and its savepoints in inventory. prepareReplicationPluginCall builds a
 * VmReplicationJobImpl from a live source VM. When the job is real-time replication, it also adds
 * retention, retry, lock and host settings. prepareReplicationFromBackupPluginCall builds a
 * BackupReplicationJobImpl from a backup object. Both wrap the plugin job, the caller's listeners
 * and a job-owned lock service into an ExecuteJobRequest. After the run, analyzeTargetObject or
 * analyzeRealtimeTargetObject reads the plugin's last job state, accounts the replica and its
 * savepoints, and persists the source object's target vid.
 */
package com.company.product.hypervisors.vmware.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.realtime.replication.model.RealtimeReplicationRetentionInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJobImpl;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.ReplicationMappingResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.RealtimeReplicationJobRetention;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.ReplicaExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractReplicationService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.nakivo.nbr.controller.vmware.replication.VmRealtimeReplicationJobStateInfoImpl;
import com.nakivo.nbr.controller.vmware.replication.VmReplicationFinishedJobStateInfoImpl;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service layered on AbstractReplicationService; the inherited collaborators it uses
 * (alerter, lockService, dataCopyProcessingService and the services handed to listeners) come from
 * that base class, while the fields below add VMware discovery, mapping and settings access.
 */
@Service
public class VmwareReplicationService extends AbstractReplicationService {

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    /**
     * The VMware-specific mapping resolver, selected by qualifier, is passed to every disk and NIC
     * mapping call and also resolves the storage for the target VM's configuration files.
     */
    @Autowired
    @Qualifier("VmwareReplicationMappingResolver")
    private ReplicationMappingResolver mappingResolver;

    @Autowired
    private NetworkService networkService;

    /**
     * Resolves which VM and host a transporter corresponds to for a given discovery item; its
     * response supplies host info, VM and discovery item used to build transporter DTOs and
     * listeners.
     */
    @Autowired
    private VmwareTransporterVmResolver vmwareTransporterVmResolver;

    @Autowired
    private SavepointService savepointService;

    /**
     * Supplies the real-time retry settings and the flag for skipping the outdated VMware Tools
     * check.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Post-processes a finished standard replication run and returns the replica's savepoint
     * UUIDs. Returns null when the last plugin state is not a VM replication result, or when a
     * stopped run left no replica. Throws JobRunnerException when a run that was not stopped
     * produced no replica VM, or when discovery accounting fails with no existing inventory VM to
     * fall back on. It also throws when the source object still has no target vid after
     * accounting.
     */
    @Override
    public String[] analyzeTargetObject(final RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime,
                                        SourceObject sourceObject, SourceObjectInfo srcInfo, final boolean wasStopped) throws JobRunnerException {
        String[] savePointUuidList = null;

        //Get target vm info from the last job state
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // instanceof is false for a null state too, so a run with no recorded plugin state also
        // returns null here instead of failing.
        if (!(lastJobState instanceof VmReplicationFinishedJobStateInfoImpl)) {
            return null; //means that dataCopy was not executed or source object is backup
        }

        final VmReplicationFinishedJobStateInfoImpl finishedJob = (VmReplicationFinishedJobStateInfoImpl) lastJobState;
        // A missing replica VM is acceptable only when the run was stopped; otherwise it is
        // reported with the no.vm2 message naming the source object.
        if (finishedJob.getReplicaVm() == null) {
            //Job was stopped
            if (wasStopped) {
                return null;
            } else {
                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
            }
        }

        // sourceObject is reassigned to the returned instance, so every later setter, save and the
        // final write below operate on that instance rather than the caller's argument.
        sourceObject = gr.reattach(sourceObject);
        try {
            /**
             * Account target vm and save disk files list to make possible vm remove.
             */
            String targetVid = sourceObject.getTargetLuVid();

            // The accounting request pairs the replica's MOR id from the plugin state with the
            // datacenter of the target location. That location is looked up by its vid and cast to
            // DatacenterAware, so the target location type must implement that interface.
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                    JobObjectInfo joi = finishedJob.getReplicaVm();
                    String morId = joi.getIdentifier();

                    return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                }
            });

            // The currently recorded target VM is read before accounting so it can serve as a
            // fallback if discovery fails; it is null when no replica has been recorded yet.
            VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
            try {
                AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
                VirtualMachine updatedVm = accountResponse.getVm();
                // When accounting yields a VM, the source object's target vid is switched to it
                // and saved at once, and that VM replaces the fallback for the savepoint steps
                // below.
                if (updatedVm != null) {
                    updatedVm = gr.reattach(updatedVm);
                    sourceObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
                    gr.save(sourceObject);

                    targetItem = updatedVm;
                }
            } catch (VmwareDiscoveryServiceException e) {
                //If there is no vm in inventory yet then vm is critical
                if (targetItem == null) {
                    // With no prior inventory VM there is nothing to attach savepoints to, so the
                    // discovery failure propagates and is wrapped below; with a prior VM it is
                    // only reported and processing continues on the older record.
                    throw e;
                } else {
                    alerter.error(e);
                }
            }

            // Savepoints are accounted only when a target VM is known and the plugin reported a
            // savepoint array. An empty array still passes this check, unlike in the real-time
            // variant, and then yields an empty result.
            if (targetItem != null && finishedJob.getSavepointUuid() != null) {
                //mark as replica and save to db
                targetItem.setIsReplica(true);
                gr.save(targetItem);

                // The snapshot creation time, when present, replaces the execution start time, so
                // the accounted savepoints are dated by the snapshot rather than by when the job
                // began.
                if (finishedJob.getCreatedSnapshotTime() != null) {
                    executionStartTime = finishedJob.getCreatedSnapshotTime();
                }

                AccountSavepointsRequest request = new AccountSavepointsRequest(targetItem, finishedJob.getSavepointUuid(), executionStartTime);
                vmwareDiscoveryService.accountSavepoints(request);
                savePointUuidList = finishedJob.getSavepointUuid();

                // turn off data consistency check once the replica savepoints are accounted
                if(sourceObject.getDataConsistencyCheckEnabled() != null
                        && sourceObject.getDataConsistencyCheckEnabled()) {

                    // The Boolean is checked for null before unboxing, so only an explicit true is
                    // reset; null or false leave the object untouched and unsaved.
                    sourceObject.setDataConsistencyCheckEnabled(false);

                    gr.save(sourceObject);
                }
            }
        } catch (Throwable t) {
            // Every failure in the block, including the rethrown discovery exception, reaches
            // callers as a JobRunnerException wrapping the original throwable.
            throw new JobRunnerException(t);
        }

        //Save target vid to db
        if (sourceObject.getTargetVid() != null) {
            try {
                // sourceObject is reassigned earlier in the method, so it is not effectively
                // final; a final copy is needed for the lambda to capture it.
                final SourceObject finalSourceObject = sourceObject;
                // The write closure takes the instance returned for the captured object and
                // applies its pending edits to the real fields before saving. This persists the
                // target vid set during accounting together with any other drafts.
                gr.write(() -> {
                    SourceObject so = gr.reattach(finalSourceObject);
                    so.applyEditChanges(); //save drafts to designed fields
                    gr.save(so);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            // Reaching here without a target vid means neither the earlier state nor accounting
            // recorded a replica, reported with the no.vm1 message.
            throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.replication.no.vm1", srcInfo.getName()));
        }

        // Null when no savepoints were accounted, otherwise the exact array from the plugin state.
        return savePointUuidList;
    }


    /**
     * Real-time counterpart of analyzeTargetObject with the same accounting and persistence steps.
     * It differs in four ways: it expects a real-time replication state, and it returns null on
     * any failed run. It also flags a freshly accounted VM as a real-time replica, and it accounts
     * savepoints only when the plugin reported at least one.
     */
    @Override
    public String[] analyzeRealtimeTargetObject(final RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime,
                                        SourceObject sourceObject, SourceObjectInfo srcInfo, final boolean wasStopped, final boolean wasFailed) throws JobRunnerException {
        String[] savePointUuidList = null;

        //Get target vm info from the last job state
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof VmRealtimeReplicationJobStateInfoImpl)) {
            return null; //means that dataCopy was not executed or source object is backup
        }

        // do not process job sub-phases errors
        if (wasFailed) {
            return null;
        }

        final VmRealtimeReplicationJobStateInfoImpl finishedJob = (VmRealtimeReplicationJobStateInfoImpl) lastJobState;

        if (finishedJob.getReplicaVm() == null) {
            //Job was stopped
            if (wasStopped) {
                return null;
            } else {
                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
            }
        }

        sourceObject = gr.reattach(sourceObject);
        try {
            /**
             * Account target vm and save disk files list to make possible vm remove.
             */
            String targetVid = sourceObject.getTargetLuVid();

            // Same request construction as in analyzeTargetObject: replica MOR id plus the
            // datacenter of the target location, which must implement DatacenterAware.
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                    JobObjectInfo joi = finishedJob.getReplicaVm();
                    String morId = joi.getIdentifier();

                    return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                }
            });

            // Fallback VM read before accounting; it keeps whatever real-time replica flag it
            // already has, because the flag is set only on a newly accounted VM.
            VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
            try {
                AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
                VirtualMachine updatedVm = accountResponse.getVm();
                if (updatedVm != null) {
                    updatedVm = gr.reattach(updatedVm);
                    sourceObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
                    gr.save(sourceObject);
                    targetItem = updatedVm;
                    // The flag is saved together with the accounted VM, so it persists even if the
                    // savepoint step below is skipped for an empty savepoint list.
                    targetItem.setRealtimeReplicationReplica(true);
                    gr.save(targetItem);
                }
            } catch (VmwareDiscoveryServiceException e) {
                //If there is no vm in inventory yet then vm is critical
                if (targetItem == null) {
                    // Same rule as the standard variant: fatal only when no inventory VM exists to
                    // carry on with, otherwise reported through the alerter.
                    throw e;
                } else {
                    alerter.error(e);
                }
            }

            // Requires a non-empty array: for example, a state with zero savepoint UUIDs skips the
            // replica marking and accounting, and the method returns null rather than an empty
            // array.
            if (targetItem != null && finishedJob.getSavepointUuid() != null && finishedJob.getSavepointUuid().length > 0) {
                //mark as replica and save to db
                targetItem.setIsReplica(true);
                gr.save(targetItem);

                if (finishedJob.getCreatedSnapshotTime() != null) {
                    executionStartTime = finishedJob.getCreatedSnapshotTime();
                }

                AccountSavepointsRequest request = new AccountSavepointsRequest(targetItem, finishedJob.getSavepointUuid(), executionStartTime);
                vmwareDiscoveryService.accountSavepoints(request);
                savePointUuidList = finishedJob.getSavepointUuid();

                // turn off data consistency check once the replica savepoints are accounted
                if(sourceObject.getDataConsistencyCheckEnabled() != null
                        && sourceObject.getDataConsistencyCheckEnabled()) {

                    sourceObject.setDataConsistencyCheckEnabled(false);

                    gr.save(sourceObject);
                }
            }
        } catch (Throwable t) {
            // Wraps any throwable from the accounting steps so callers handle only
            // JobRunnerException.
            throw new JobRunnerException(t);
        }

        //Save target vid to db
        if (sourceObject.getTargetVid() != null) {
            try {
                final SourceObject finalSourceObject = sourceObject;
                // Same persistence step as in the standard variant: applies pending edits on the
                // instance returned for the captured object and saves it.
                gr.write(() -> {
                    SourceObject so = gr.reattach(finalSourceObject);
                    so.applyEditChanges(); //save drafts to designed fields
                    gr.save(so);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            // No target vid after a run that was neither failed nor stopped means no replica is
            // recorded for this source object.
            throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.replication.no.vm1", srcInfo.getName()));
        }


        return savePointUuidList;
    }


    /**
     * Copies the recorded replica VM into a plugin job so the next run can target it. It does
     * nothing when the job is null, when the source object has no target vid, or when that vid
     * finds no VM.
     */
    @Override
    public void applyTargetToLastPluginJob(Job job, SourceObject sourceObject) {
        if (job == null) return;
        sourceObject = gr.reattach(sourceObject);
        if (sourceObject.getTargetVid() != null) {
            // The source item decides the job type: a VirtualMachine source means the job is a VM
            // replication job; any other source is treated as replication from backup.
            Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
            VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (vm != null) {
                if (sourceItem instanceof VirtualMachine) {
                    ((VmReplicationJobImpl) job).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                } else {
                    ((BackupReplicationJobImpl) job).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            }
        }
    }

    /**
     * Prepare execute plugin call
     */
    public ExecuteJobRequest prepareReplicationPluginCall(EventConstants.ACTIVITY activity, DateTime startTime,
                                                          com.company.product.services.job.management.core.model.Job replicationJob, JobExecution jobExecution,
                                                          final JobOptions jobOptions,
                                                          SourceObject sourceObject,
                                                          final VirtualMachine sourceItem,
                                                          final String targetName,
                                                          final TransporterHost sourceTransporter,
                                                          final TransporterHost targetTransporter, int disksToProcess, boolean isNetworkTestMode,
                                                          final boolean skipSwap, boolean skipUnusedBlocks,
                                                          final JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
                                                          final JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
                                                          final boolean resetHypervisorBeforeRun,
                                                          final JobProgressListener progressListener,
                                                          final JobCustomStateListener customStateListener,
                                                          final JobStopListener stopListener, @N Long bandwidthLimit,
                                                          boolean useAppAware, boolean appAwareIgnoreErrors, boolean skipCustomUuidGeneration,
                                                          boolean isRealtimeSyncPhase)
            throws Exception {

        // All three parameters are replaced with the returned instances before use, so later
        // getters such as getJob and getTargetVid read from those instances.
        sourceObject = gr.reattach(sourceObject);
        replicationJob = gr.reattach(replicationJob);
        jobExecution = gr.reattach(jobExecution);
        // currentJob, taken from the execution, supplies the plugin job name, the lock owner and
        // the listeners' job. replicationJob supplies the timezone, the job type and the network
        // acceleration decision.
        com.company.product.services.job.management.core.model.Job currentJob = jobExecution.getJob();

        //Prepare objects
        VmReplicationJobImpl pluginJob = new VmReplicationJobImpl();
        // Null when no replica is recorded yet; that null then leaves the replica discovery item,
        // replica host info, target VM, last savepoint UUID and replica exclusive lock all null.
        VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());

        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(sourceObject.getTargetLuVid());
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        VmwareDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        // The target location must be DiscoveryItemAware; its discovery item is used to resolve
        // the target transporter VM and is passed to the volatile object listener.
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();
        VmwareDiscoveryItem replicaDi = targetItem == null ? null : targetItem.getDiscoveryItem();

        // The source transporter is always resolved against the source VM's discovery item. The
        // target transporter is resolved only when one is supplied, otherwise its response and DTO
        // stay null.
        ResolveTransporterVmResponse sourceTransporterVmResponse = vmwareTransporterVmResolver.resolveTransporterVm(sourceDi, sourceTransporter);
        ResolveTransporterVmResponse targetTransporterVmResponse = targetTransporter != null ? vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter) : null;

        VmwareTransporterHostInfo targetTransporterInfo = null;
        VmwareTransporterHostInfo sourceTransporterInfo = vmwarePluginDtoHelperService.toPluginType(sourceTransporter, sourceTransporterVmResponse.getHostInfo(), sourceTransporterVmResponse.getVirtualMachine());

        if (targetTransporter != null) {
            targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(targetTransporter, targetTransporterVmResponse.getHostInfo(), targetTransporterVmResponse.getVirtualMachine());
        }

        VmwareHypervisorHostInfo sourceHostInfo = vmwarePluginDtoHelperService.toPluginType(sourceDi);
        // Replica host info is built from the replica VM's parent and discovery item, so it
        // describes where the existing replica currently lives.
        Identifiable replicaVmParent = targetItem == null ? null : (Identifiable) targetItem.getParent();
        TargetHostInfo replicaHostInfo = replicaDi == null ? null : vmwarePluginDtoHelperService.toPluginType(replicaVmParent, replicaDi);

        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);


        // Disk mapping comes from the shared data copy service using the VMware resolver; the
        // target location's networks are fetched once and reused by whichever NIC mapping branch
        // runs.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForReplication(sourceObject, sourceItem, mappingResolver);
        List<Network> availableTargetNetworks = networkService.getNetworks(targetLu);

        final Map<String, String> vnicMapping;
        // Network test mode uses a separate NIC mapping builder; both builders receive the same
        // options, source VM, source object, resolver and target networks.
        if (isNetworkTestMode) {
            vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForReplicationJobInTestMode(jobOptions, sourceItem, sourceObject, mappingResolver, availableTargetNetworks);
        } else {
            vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForReplicationJob(jobOptions, sourceItem, sourceObject, mappingResolver, availableTargetNetworks);
        }

        // Localized annotation text stamped onto the replica, built from the application name and
        // a date rendered in the shared timestamp format.
        String annotation = Lang.get("vmware.services.job.execution.annotation", BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        String vmFolderMor = null;
        // The folder is optional; when no folder vid is set or the lookup returns null, the folder
        // MOR stays null in the mapping info.
        Folder folder = InventoryUtils.get(gr, sourceObject.getTargetVmFolderVid());
        if (folder != null) {
            vmFolderMor = folder.getMorId();
        }

        // Thin provisioning is forced only for the FORCE_THIN option; every other thin disk mode,
        // including null, passes false.
        VmReplicationMappingInfo mappingInfo = new VmReplicationMappingInfo(mappingResolver.resolveConfigFileTargetStorage(sourceObject),
                vmFolderMor, vdiskMapping, vnicMapping, JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode()));

        // Converts the job option's transporter mode into the plugin-side enum of the same name.
        JobConstants.TRANSPORTER_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORTER_MODE.class, jobOptions.getTransporterMode());
        // Encryption and network acceleration are decided by base-class helpers from both
        // transporters, the job and the source VM.
        final boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem);

        final JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, replicationJob, sourceItem, false);

        // The start time is shifted into the job's timezone and used twice: as the job start date
        // and, formatted in English with the shared timestamp pattern, as a display string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());
        // Each prepared call gets a new random UUID, so a retried or repeated run never shares an
        // identifier with an earlier one.
        String uuid = UUID.randomUUID().toString();
        // Skipping unused blocks is honoured only for Windows sources: an option of true on a
        // non-Windows VM becomes false here, which also disables the check flag below.
        skipUnusedBlocks = skipUnusedBlocks && sourceItem.isWindowsPlatform();

        // The check is requested only when skipping is still on and the data consistency check is
        // explicitly true; analyzeTargetObject turns that option off after savepoints are
        // accounted.
        final boolean checkSkipUnusedBlocks = skipUnusedBlocks && (sourceObject.getDataConsistencyCheckEnabled() != null &&
                sourceObject.getDataConsistencyCheckEnabled());

        // Custom UUID generation can be skipped only when a replica is already recorded; with no
        // target vid the flag is forced to false.
        skipCustomUuidGeneration = skipCustomUuidGeneration && (sourceObject.getTargetVid() != null);

        Integer blockSize = dataCopyProcessingService.getBlockSize();

        // Prepare Job Object
        pluginJob.setName(currentJob.getName())
                .setUuid(uuid)
                .setInitialAnnotation(annotation)
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setSourceHostInfo(sourceHostInfo)
                .setTargetHostInfo(targetHostInfo)
                .setReplicaHostInfo(replicaHostInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceVm(new JobObjectInfo(sourceItem.getMorId(), sourceItem.getName()))
                .setTargetVmName(targetName)
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setVmMappingInfo(mappingInfo)
                .setLastSavepointUuid(targetItem != null ? targetItem.getLastSavepointUuid() : null)
                .setUseAppAwareProcessing(useAppAware)
                .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setSkipSwap(skipSwap)
                .setSkipUnusedBlocks(skipUnusedBlocks)
                .setCheckSkipUnusedBlocks(checkSkipUnusedBlocks)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBlockSize(blockSize)
                .setTransporterMode(transporterMode)
                .setDiffTrackingMode(differentialTrackingMode)
                .setDiffTrackingFallbackAction(differentialTrackingFallbackAction)
                .setResetCbt(resetHypervisorBeforeRun)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setSkipVmwareToolOudatedCheck(isSkipVmwareToolOutdatedCheck())
                .setSkipCustomUuidGeneration(skipCustomUuidGeneration)
                .setTimestampFormat(LocaleUtils.getTimestampFormat10());

        // The plugin job resumes from the source object's saved custom state; the real-time branch
        // may clear it again below.
        pluginJob.setCustomState(sourceObject.getCustomState());


        // Real-time jobs need retention limits converted to seconds and bytes, retry settings,
        // exclusive locks and the host endpoints of the IO filter daemon and journal service.
        if (replicationJob.getType() == com.company.product.services.job.management.core.model.Job.TYPE.REAL_TIME_REPLICATION) {
            pluginJob.setRealtimeReplication(true);
            
            // create plugin real time replication retention info
            RealtimeReplicationJobRetention realtimeReplicationJobRetention = jobOptions.getRealtimeReplicationJobRetention();
            // A null history limit becomes 0. HOUR multiplies by 3600 and DAY by 86400: for
            // example, 2 days gives 2 × 86400 = 172800 seconds. Any other type leaves the value
            // unchanged.
            int journalHistoryLimit = realtimeReplicationJobRetention.getJournalHistoryLimit() == null ? 0 :
                    realtimeReplicationJobRetention.getJournalHistoryLimit();
            
            // convert to seconds
            RealtimeReplicationJobRetention.JOURNAL_HISTORY_TYPE journalHistoryLimitType = realtimeReplicationJobRetention.getJournalHistoryLimitType();
            if (RealtimeReplicationJobRetention.JOURNAL_HISTORY_TYPE.HOUR.equals(journalHistoryLimitType)) {
                journalHistoryLimit = (journalHistoryLimit * 60 * 60);
            } else if (RealtimeReplicationJobRetention.JOURNAL_HISTORY_TYPE.DAY.equals(journalHistoryLimitType)) {
                journalHistoryLimit = (journalHistoryLimit * 24 * 60 * 60);
            }
            
            // When no size limit is set, the default comes from the target storage capacity (see
            // getDefaultDatastoreJournalSize). It is already in bytes, so no unit conversion applies to it.
            long journalSizeLimit = realtimeReplicationJobRetention.getJournalSizeLimit() == null ?
                    getDefaultDatastoreJournalSize(sourceObject) :
                    Long.valueOf(realtimeReplicationJobRetention.getJournalSizeLimit());
            
            // convert to bytes
            RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE journalSizeLimitType = realtimeReplicationJobRetention.getJournalSizeLimit() == null ? null :
                    realtimeReplicationJobRetention.getJournalSizeLimitType();
            // The unit is read only when an explicit size limit exists, so the storage default is
            // never scaled. For example, an explicit 5 GB becomes 5 × 1024³ = 5368709120 bytes,
            // and 1 TB becomes 1099511627776 bytes, computed in long arithmetic.
            if (RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE.GB.equals(journalSizeLimitType)) {
                journalSizeLimit = (journalSizeLimit * 1024 * 1024 * 1024);
            } else if(RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE.TB.equals(journalSizeLimitType)) {
                journalSizeLimit = (journalSizeLimit * 1024 * 1024 * 1024 * 1024);
            }
            
            // convert RPO to seconds
            Integer rpo = realtimeReplicationJobRetention.getRecoveryPointObjective();
            RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE rpoType = realtimeReplicationJobRetention.getRecoveryPointObjectiveType();
            // Only MINUTE is converted, and only there does a null RPO become 0: for example, 15
            // minutes becomes 900 seconds. With any other type the value, even null, passes
            // through as is.
            if (RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.MINUTE.equals(rpoType)) {
                rpo = rpo == null ? 0 : (rpo * 60);
            }

            // source cache data limit in bytes
            JobOptions.LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM cacheLimitType = jobOptions.getLimitDataStorageOnSourceHostPerVmType();
            // A null per-VM source cache limit becomes 0 and is then scaled like the journal size:
            // for example, 2 TB gives 2 × 1024⁴ = 2199023255552 bytes.
            long cacheLimitValue = jobOptions.getLimitDataStorageOnSourceHostPerVmValue() == null ? 0 :
                    Long.valueOf(jobOptions.getLimitDataStorageOnSourceHostPerVmValue());

            if (JobOptions.LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM.GB.equals(cacheLimitType)) {
                cacheLimitValue = (cacheLimitValue * 1024 * 1024 * 1024);
            } else if (JobOptions.LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM.TB.equals(cacheLimitType)) {
                cacheLimitValue = (cacheLimitValue * 1024 * 1024 * 1024 * 1024);
            }

            RealtimeReplicationRetentionInfo realtimeReplicationRetentionInfo = new RealtimeReplicationRetentionInfo()
                    .setJournalHistoryLimit(journalHistoryLimit)
                    .setJournalSizeLimit(journalSizeLimit)
                    .setSourceCacheDataLimit(cacheLimitValue)
                    .setRpo(rpo);

            // The values come back in the order requested, so index 0 is the retry count and index
            // 1 the retry interval. Both are parsed with parseInt, which throws
            // NumberFormatException for non-numeric settings.
            List<String> settings = settingsService.getValues("system.job.run.retry.count", "system.job.run.retry.interval");

            int maxRetryCount = Integer.parseInt(settings.get(0));
            int retryIntervalMinutes = Integer.parseInt(settings.get(1));

            // The retry interval is stored in minutes and sent in seconds: for example, 5 becomes
            // 300.
            pluginJob.setRealtimeReplicationRetentionInfo(realtimeReplicationRetentionInfo)
                    .setSyncPhaseOfRealtimeReplication(isRealtimeSyncPhase)
                    .setRetryCount(maxRetryCount)
                    .setRetryDelay(retryIntervalMinutes * 60)
                    .setReplicaExclusiveLock(targetItem == null ? null : ReplicaExclusiveLock.createLock(lockService, targetItem, LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN,
                            LockOwner.create(Lang.get("service.realtime.replication.replica.exclusive.plugin.lock"))))
                    .setTransporterExclusiveLock(targetTransporter == null ? null : TransporterExclusiveLock.createLock(lockService, targetTransporter, LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN));

            // The IO filter daemon host is normally the source host's inventory name; for a
            // standalone host the host value from the source VM's discovery item is used instead.
            String ioFilterDaemonHost = sourceItem.getHost().getName();
            if (sourceItem.getHost().isStandalone()) {
                ioFilterDaemonHost = sourceItem.getDiscoveryItem().getHost();
            }

            // Both endpoints use fixed port numbers. The journal service endpoint below reads the
            // host from targetTransporterInfo, so this branch relies on a target transporter
            // having been supplied.
            pluginJob.setIoFilterDaemonHostInfo(new RealtimeReplicationHostInfo(ioFilterDaemonHost, 33088));

            pluginJob.setJournalServiceHostInfo(new RealtimeReplicationHostInfo(targetTransporterInfo.getHost(), 33089));

            // Outside the sync phase any stored custom state is dropped after a warning, so only a
            // sync-phase run continues from it.
            if (!isRealtimeSyncPhase && pluginJob.getCustomState() != null) {
                // for incremental replication need to remove custom state xml
                //  to avoid replication from scratch
                alerter.l7warn("service.realtime.replication.initial.phase.has.custom.state");
                pluginJob.setCustomState(null);
            }
        }

        // Prepare root account
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        // Prepare listeners
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo,
                currentJob, sourceDi, targetDi, sourceTransporterVmResponse.getDiscoveryItem(),
                targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(), activity);
        // Besides the volatile object listener built just above, which is given the source and
        // target discovery items and the resolved transporter discovery items, the event listener
        // reports plugin events for this execution, source object and both transporters.
        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo,
                currentJob, jobExecution, sourceObject, sourceTransporter, targetTransporter, targetName);

        // The plugin lock service is owned by the current job with the REPLICATION_JOB_RUN reason
        // for every replication type, while the real-time replica and transporter locks above use
        // the real-time reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(currentJob), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

        // The caller's progress, custom state and stop listeners are passed through unchanged
        // alongside the listeners and lock service built here.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(stopListener)
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /**
     * Default real-time journal size when no explicit limit is set: the capacity of the target
     * storage, capped at 21990232555520 (20 × 1024⁴). For example, an 8 TB datastore returns its
     * capacity, and a 32 TB datastore returns the cap.
     */
    private long getDefaultDatastoreJournalSize(SourceObject sourceObject) {
        Storage storage = InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());

        // the default journal size is capped at 20 TB
        if (storage.getCapacity() >= 21990232555520L) {
            return 21990232555520L;
        }

        return storage.getCapacity();
    }


    /**
     * Builds the plugin request for replicating from a backup object rather than a live VM. Only
     * the execution is replaced with a returned instance here, and job options are read from
     * replicationJob rather than passed in. Disk and NIC mappings are built as for recovery from a
     * selected savepoint, and no real-time settings, unused-block, diff tracking or app-aware
     * options are set.
     */
    public ExecuteJobRequest prepareReplicationFromBackupPluginCall(EventConstants.ACTIVITY activity, DateTime startTime,
                                                                    com.company.product.services.job.management.core.model.Job replicationJob, JobExecution jobExecution,
                                                                    final JobObject sourceObject,
                                                                    final BackupObject sourceItem,
                                                                    final String targetName,
                                                                    final TransporterHost sourceTransporter,
                                                                    final TransporterHost targetTransporter,
                                                                    int disksToProcess,
                                                                    final JobProgressListener progressListener,
                                                                    final JobCustomStateListener customStateListener,
                                                                    final JobStopListener stopListener, @N Long bandwidthLimit) throws Exception {

        // currentJob again comes from the execution and supplies the plugin job name, the lock
        // owner and the listeners' job.
        jobExecution = gr.reattach(jobExecution);
        com.company.product.services.job.management.core.model.Job currentJob = jobExecution.getJob();

        //Prepare objects
        BackupReplicationJobImpl pluginJob = new BackupReplicationJobImpl();
        VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());

        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(sourceObject.getTargetLuVid());
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();

        // With a backup as the source there is no source VM to resolve a transporter against, so
        // the source transporter is converted with the generic helper and carries no VM or host
        // details.
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
        VmwareTransporterHostInfo targetTransporterInfo = null;
        // The target transporter is resolved only when supplied; otherwise both its response and
        // its DTO stay null.
        ResolveTransporterVmResponse targetTransporterVmResponse = targetTransporter != null ? vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter) : null;

        if (targetTransporter != null) {
            targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(targetTransporter, targetTransporterVmResponse.getHostInfo(), targetTransporterVmResponse.getVirtualMachine());
        }

        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        // The selected savepoint of the backup object feeds both the disk and NIC recovery
        // mappings below.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(null, sourceItem, false);

        // Options come from the stored replication job, which also supplies the timezone and the
        // profiling flag for the plugin job.
        JobOptions jobOptions = replicationJob.getJobOptions();

        // Mappings are built with the recovery builders, which take the selected savepoint and,
        // for disks, the job and activity as well.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(replicationJob, sourceObject, activity, spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(sourceObject, spSelectionResult, mappingResolver);

        String annotation = Lang.get("vmware.services.job.execution.annotation", BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        String folderMorId = null;
        Folder folder = InventoryUtils.get(gr, sourceObject.getTargetVmFolderVid());
        if (folder != null) {
            folderMorId = folder.getMorId();
        }

        // Target storage for the VM configuration files, resolved by the same VMware mapping
        // resolver as in the live-VM path.
        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(sourceObject);

        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, folderMorId, vdiskMapping, vnicMapping);

        // Same encryption decision as for a live source, with the backup object passed in place of
        // the source VM.
        final boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem);

        final boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());

        DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());

        String uuid = UUID.randomUUID().toString();

        // Prepare Job Object
        pluginJob.setName(currentJob.getName())
                .setUuid(uuid)
                .setInitialAnnotation(annotation)
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(sourceItem.getRepository(),false))
                .setTargetHostInfo(targetHostInfo)
                .setDisksToProcess(disksToProcess)
                .setTargetVmName(targetName)
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setMappingInfo(mappingInfo)
                .setLastSavepointUuid(targetItem != null ? targetItem.getLastSavepointUuid() : null)
                .setLastBackupSavepointUuid(sourceItem.getLastSavepointUuid())
                .setEncryptData(useEncryption)
                .setConvertToThinDisk(convertToDiskToThin)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setTimestampFormat(LocaleUtils.getTimestampFormat10());

        // Unlike the real-time path, the saved custom state is always passed through here and
        // never cleared.
        pluginJob.setCustomState(sourceObject.getCustomState());

        // Prepare root account
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        // Prepare listeners
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo,
                currentJob, null, targetDi, null, targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(), activity);
        // The volatile object listener just above gets null for the source discovery item and
        // source transporter item, since a backup source has neither; the event listener still
        // receives both transporters.
        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo,
                currentJob, jobExecution, sourceObject, sourceTransporter, targetTransporter, targetName);

        // Lock ownership and reason match the live-VM path: owned by the current job with the
        // REPLICATION_JOB_RUN reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(currentJob), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

        // Assembles the request the same way as the live-VM path, passing the caller's listeners
        // through unchanged.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(stopListener)
                .setJobEventListener(jel)
                .setLockService(pluginLockService);

    }

    /**
     * Reads the skip flag on each call; when the setting is absent the default of false keeps the
     * outdated VMware Tools check enabled.
     */
    private boolean isSkipVmwareToolOutdatedCheck() {
        return settingsService.getBooleanValue("system.vmware.skip.outdated.tools.checking", false);
    }
}
