/*
 * Recovers one backup object for a vCloud VM recovery job by driving the core data-copy plugin.
 * run checks the job and source types and skips vApp-based backup objects. It then builds an
 * ExecuteJobRequest through preparePluginCall, which gathers transporters, savepoint, disk and NIC
 * mappings, job options and listeners, and passes it to runDataCopyCall. When the run finishes or
 * is stopped, analyzeTargetObject stores the recovered VM identifier in the job-level recovery
 * state. The bean is prototype-scoped, and two fields keep state across successive run calls on
 * the same instance: whether the previous call hit a generic transporter error, and how many calls
 * have been made. Both fields feed the disk count. closeLastPluginCall attaches the recovered VM
 * to the last plugin job before the base class closes that job.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vcloud.transporter.model.VcloudTransporterHostInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.vcloud.job.run.action.listener.VcloudJobPluginEventListener;
import com.company.product.hypervisors.vcloud.job.run.action.listener.VcloudJobVolatileObjectListener;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.model.Nic;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Run bean to run passed source object via core data copy plugin.
 * Here we call actual plugin, process the plugin's messages and make some additional steps related to the recovered vm.
 */
@Component ("VcloudRecoveryBackupDataCopy")
@Scope ("prototype")
public class RecoveryBackupDataCopy extends AbstractDataCopyVcloud {
    public final static String BEAN_NAME = "VcloudRecoveryBackupDataCopy";

    @Autowired
    private SavepointService savepointService;
    @Autowired
    @Qualifier("VcloudRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    // Set from each completed data-copy response and read by the next run to choose the disk
    // count. It starts false, so the first run sees no earlier error.
    private boolean genericTransporterErrorEncountered = false;
    // Number of run calls made on this instance. It is incremented in the finally block, so
    // skipped and failed attempts count too, and it is passed to determineProcessedDiskCount.
    private int runCount = 0;

    // Only RECOVERY_VMS jobs are accepted by assertSupportedJob in run.
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.< Job.TYPE >set(Job.TYPE.RECOVERY_VMS);

    // Only source objects of the backup-object type are accepted by assertSupportedSourceType in
    // run.
    private final static Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.< HasTypeId >set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest actionRequest) {
        try {
            JobRunContext jobRunContext = actionRequest.getParentContext();
            JobObjectRunContext jobObjectRunContext = actionRequest.getContext();

            final Job job = jobObjectRunContext.getJob();
            // Job and source types are checked before any inventory lookup, transporter use or
            // plugin call.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            // The plugin holder comes from the job-level context, while the transporter selection
            // and bandwidth state below come from the per-object context.
            HypervisorPluginHolder pluginHolder = jobRunContext.getActionState(HypervisorPluginHolder.class);

            // Supplies the selected source and target transporters and the allocated load that
            // goes into the disk count.
            final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);

            final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            // no data copy for vCloud vApp based backup objects
            if (sourceItem.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
                // vApp-based backup objects return skipped without any plugin call, yet runCount
                // still advances in the finally block.
                return RunJobObjectActionResponse.skipped();
            }

            final JobService pluginJobService = pluginHolder.getJobService(sourceItem.getHvType());

            // The disk count depends on whether the previous run hit a generic transporter error,
            // on the load allocated to the selected transporters, and on how many runs came before
            // this one.
            int disksToProcess = sourceItem.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP ? 0 : dataCopyProcessingService.determineProcessedDiskCount(genericTransporterErrorEncountered, detectionResponse.getAllocatedLoad(), runCount);

            final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

            // The plugin request is built inside the closure passed to readAndReturn, and its
            // untyped result is cast back to ExecuteJobRequest.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    // A missing bandwidth allocation state gives the plugin job a null bandwidth
                    // limit.
                    return (T) preparePluginCall(sourceObject, jobExecution, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                            executionStartTime, disksToProcess, actionRequest.getJobObjectRunListener(), bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                }
            });

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService).setContext(jobObjectRunContext);
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            // This is overwritten after every call that reaches the plugin, so only the latest
            // outcome affects the next disk count.
            genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // The recovered VM is recorded for finished runs and for stopped runs. A stopped run
            // without a VM is tolerated, but a finished one without a VM throws inside this try.
            if (response.isOk() || response.isStopped())
                analyzeTargetObject(runDataCopyResponse, sourceObject, srcInfo, response.isStopped(), actionRequest);
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Any throwable is reported to the alerter and returned as a failed response marked
            // retryable. This covers type-check errors, failed casts, savepoint or metadata
            // errors, and the missing-VM exception from analyzeTargetObject.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The run weight is a fixed value, whatever the context, and the post-run weight below is
        // 2.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    // Before the base class closes the last plugin call, the recovered VM is set as the plugin
    // job's target VM. This happens only when a last plugin job exists, the source object has a
    // target vid and that VM is still found in the inventory.
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);

            if (sourceObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (vm != null) {
                    ((BackupRecoveryJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Prepare a plugin call to perform actual recovery of the backup object behind the passed source object.
     */
    private ExecuteJobRequest preparePluginCall(final SourceObject sourceObject, final JobExecution jobExecution, final TransporterHost sourceTransporter, final TransporterHost targetTransporter, final DateTime startTime, int disksToProcess, final JobObjectRunListener jobObjectRunListener, @N final Long bandwidthLimit) throws SavepointServiceException, JobRunnerException {
        // Only the reattached source object and job execution are used from here on; the passed-in
        // instances are not read directly.
        SourceObject reref = gr.reattach(sourceObject);

        final Job job = reref.getJob();
        JobExecution como = gr.reattach(jobExecution);

        BackupRecoveryJobImpl pluginJob = new BackupRecoveryJobImpl();

        BackupObject sourceItem = InventoryUtils.getExisting(gr, reref.getSourceVid());
        // The source item and target location are looked up with getExisting. The target VM uses
        // get and may be null, and in that case the plugin job receives a null target VM.
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(reref.getTargetLuVid());
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(gr, reref.getTargetVid());

        // The target location must implement DiscoveryItemAware and carry a VcloudDiscoveryItem;
        // otherwise the casts throw, and run reports a retryable failure.
        VcloudDiscoveryItem targetDi = (VcloudDiscoveryItem) ( (DiscoveryItemAware) targetLu ).getDiscoveryItem();

        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
        ResolveTransporterVmResponse targetTransporterVmResponse = null;
        // With no target transporter, the resolved transporter VM and the target transporter info
        // both stay null, and the volatile object listener gets no transporter discovery item.
        if (targetTransporter != null) {
            targetTransporterVmResponse = vcloudTransporterVmResolver.resolveTransporterVm(targetTransporter);
        }

        VcloudTransporterHostInfo targetTransporterInfo = null;
        if (targetTransporter != null) {
            // The resolver response here is non-null, because it was set under the same null check
            // on targetTransporter.
            targetTransporterInfo = VcloudPluginDtoHelperService.toPluginType(targetTransporter, targetTransporterVmResponse.getHostInfo(), targetTransporterVmResponse.getVirtualMachine());
        }

        TargetHostInfo targetHostInfo = VcloudPluginDtoHelperService.toPluginType(targetLu, targetDi);

        // Select the source savepoint
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(reref.getSavepointVid());
        // Without a savepoint vid, a null savepoint id is passed and the choice is left to
        // selectSavepoint. The UUID of the selected savepoint is later written into the plugin job
        // as its source savepoint identifier.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        // The disk mapping is always built by the processing service, while the NIC mapping below
        // depends on whether the object is a child job object.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, reref, getActivityType(), spSelectionResult, mappingResolver);

        Map<String, String> vnicMapping;
        if (reref instanceof ChildJobObject) //for vAPP, target network has been resolved from VM metadata
            vnicMapping = createTargetNetworkMapFromMetadata(spSelectionResult);
        else
            vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(reref, spSelectionResult, mappingResolver);

        JobOptions jobOptions = job.getJobOptions();
        // The target VM name is derived from the job type, naming type, source item name and the
        // object's target name. The same name goes to the plugin job, the progress listener and
        // the event listener.
        final String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), reref.getTargetName());

        String annotation = Lang.get("vcloud.services.job.execution.annotation", BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        // Target datastore for the configuration file of the recovered vm
        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(reref);
        // The config-file storage and the disk and NIC mappings are bundled into one mapping
        // object for the plugin.
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, null, vdiskMapping, vnicMapping);
        JobConstants.TRANSPORTER_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORTER_MODE.class, jobOptions.getTransporterMode());
        // Encryption and network acceleration are decided from both transporters, the job and the
        // source item. Thin-disk conversion is enabled only for the FORCE_THIN option.
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);
        // The start time is converted to the job's timezone once, then used both as the plugin
        // job's start date and, formatted in English, as its formatted start date.
        final DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        // Each call creates a plugin job with a fresh random UUID, so every retry sends a new job
        // identity to the plugin.
        pluginJob.setName(job.getName()).setInitialAnnotation(annotation).setUuid(UUID.randomUUID().toString()).setJobStartDate(jobStart).setSourceTransporter(sourceTransporterInfo).setTargetTransporter(targetTransporterInfo).setDisksToProcess(disksToProcess).setSourceBackupRepository(PluginDtoHelperService.toPluginType(sourceItem.getRepository(), false)).setTargetHostInfo(targetHostInfo).setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName())).setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName())).setMappingInfo(mappingInfo).setTargetVmName(targetVmName).setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid()).setPowerVmOn(jobOptions.getPowerVmsOn()).setGenerateMac(jobOptions.getGenerateMac()).setRecoveryType(PluginDtoHelperService.toPluginType(jobOptions.getRecoveryType())).setConvertToThinDisk(convertToDiskToThin).setNetworkAccelerationMode(networkAccelerationMode).setTransporterMode(transporterMode).setEncryptData(useEncryption).setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10())).setBandwidthLimit(bandwidthLimit);
        // The source object's stored custom state is copied into the plugin job, and the custom
        // state listener below is built with the same source object.
        pluginJob.setCustomState(reref.getCustomState());

        // listeners

        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, reref, accountInfo);
        // The volatile object listener gets the target location's discovery item and, when a
        // target transporter exists, its VM's discovery item. The other object slots are passed as
        // null.
        VcloudJobVolatileObjectListener vol = new VcloudJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, null, targetDi, null, targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(), activity);
        PluginEventListener jel = new VcloudJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, como, reref, sourceTransporter, targetTransporter, targetVmName);
        // Locks taken by the plugin are owned by the job and use the replication-job-run lock
        // reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);
        // The stop listener comes from the base class through getPluginStopListener, so a stop
        // request reaches the running plugin job.
        return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(jpl).setCustomStateListener(csl).setJobVolatileObjectListener(vol).setJobStopListener(getPluginStopListener()).setJobEventListener(jel).setLockService(pluginLockService);
    }

    /**
     * Records the identifier of the recovered vm in the recovery action state once the data copy plugin has finished.
     *
     * @throws JobRunnerException if no vm was recovered and the run was not stopped
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped, RunJobObjectActionRequest actionRequest) throws JobRunnerException {
        // Only a BackupRecoveryFinishedJobStateInfo carries a recovered VM identifier; any other
        // last state records nothing and raises nothing.
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
            return;
        }
        BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
        if (finishedJob.getRecoveredVmIdentifier() == null) {
            // A stopped run may end without a VM. A finished run without one throws, and run turns
            // that into a retryable failure.
            if (wasStopped)
                return;
            throw new JobRunnerException(Lang.get("vcloud.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
        }
        sourceObject = gr.reattach(sourceObject);
        String sourceVid = sourceObject.getSourceVid();

        // The mapping from source vid to recovered VM identifier goes into the recovery state
        // taken from the parent job context, not into the per-object context.
        VcloudRecoveryActionState.of(actionRequest.getParentContext()).addToTargetIdentifierMap(sourceVid, finishedJob.getRecoveredVmIdentifier());
    }

    /**
     * create a network mapping by taking the source vApp metadata from savepoint
     *
     * @throws JobRunnerException if there is no savepoint or its metadata cannot be read
     */
    private Map<String, String> createTargetNetworkMapFromMetadata(final SavepointSelectionResponse spSelectionResult) throws JobRunnerException {
        // Without a selected savepoint there is no metadata to read, so a localized error is
        // thrown before any parsing.
        if (!spSelectionResult.hasSavepoint())
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.recovery.no.sp"));

        Savepoint sp = spSelectionResult.getSavepoint();
        VmMetadata vmMetadata;
        try {
            // A JSON parse failure and a null parse result both end in the same localized
            // invalid-metadata exception, which names the savepoint UUID.
            vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), VmMetadata.class);
            if (vmMetadata == null)
                throw new JobRunnerException();

        } catch (Exception ex) {
            throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.vm.metadata.invalid", sp.getUuid()));
        }

        Map<String, String> vnicMapping = new HashMap<>();
        final Map<String, VmMetadata.NetworkInfo> networkInfoMap = vmMetadata.getNicNetworkMap();
        // A null or empty NIC-to-network map in the metadata yields an empty mapping.
        if (networkInfoMap != null && networkInfoMap.size() > 0) {
            // Each savepoint NIC is keyed by the resolver's source identifier. For example, with
            // metadata {nicA: net1, nicB: null} and NICs resolving to nicA, nicB and nicC, the
            // result is {nicA: net1, nicB: NETWORK_NONE}, and nicC is left out.
            for (Nic nic : sp.getVirtualNics()) {
                String nicIdentifier = mappingResolver.resolveNicSourceIdentifier(nic);
                if (networkInfoMap.containsKey(nicIdentifier)) {
                    // A key present with a null network info maps to NETWORK_NONE; only NICs
                    // missing from the metadata are dropped.
                    String networkName = networkInfoMap.get(nicIdentifier) != null ? networkInfoMap.get(nicIdentifier).getNetworkName() : VcloudDirectorConstants.NETWORK_NONE;

                    vnicMapping.put(nicIdentifier, networkName);
                }
            }
        }
        return vnicMapping;
    }
}
