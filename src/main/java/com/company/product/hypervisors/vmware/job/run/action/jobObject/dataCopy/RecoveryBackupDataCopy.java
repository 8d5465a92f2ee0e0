/*
 * Runs the data-copy step of a VMware "recover VMs" job for one backup-object job object. run
 * validates the job and source types and reads transporters, bandwidth and the plugin holder from
 * the run contexts. Inside a read closure, preparePluginCall builds the plugin ExecuteJobRequest:
 * mappings, naming, options and listeners. run passes that request to runDataCopyCall. When the
 * copy ends OK or stopped, analyzeTargetObject accounts the recovered VM and stores it as the job
 * object's target. genericTransporterErrorEncountered and runCount persist across runs of the same
 * prototype instance and feed the disk-count calculation, and closeLastPluginCall copies the
 * current target VM into the last plugin job.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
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
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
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
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Because of prototype scope, each requested bean is a new instance, so the two run-state fields
 * below belong to that instance alone.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupDataCopy extends AbstractDataCopyVmware {

    public static final String BEAN_NAME = "VmwareRecoveryBackupDataCopy";

    @Autowired
    private SavepointService savepointService;
    /**
     * This resolver drives the disk and NIC mappings and the target storage for the VM
     * configuration files.
     */
    @Autowired
    @Qualifier("VmwareRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Whether the previous run ended with a generic transporter error; used for disk count calculation
     */
    private boolean genericTransporterErrorEncountered = false;

    /**
     * Number of runs so far; used for disk count calculation
     */
    private int runCount = 0;

    /*====================
     * Constants
     *===================*/

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);
    /**
     * Only backup-object job objects are accepted; run rejects any other source type through
     * assertSupportedSourceType.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set((HasTypeId) ResourceConstants.TYPE.BACKUP_OBJECT);

    /*=================================
     * Hypervisor-plugin specific operations
     *================================*/

    /**
     * Method to trigger corresponding plugin job operation
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
                                                TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime startTime,
                                                int disksToProcess, final JobObjectRunListener jobObjectRunListener,
                                                @N Long bandwidthLimit) throws SavepointServiceException, JobRunnerException {
        /*
         * Reattach
         */
        jobObject = gr.reattach(jobObject);
        // Called from run inside gr.readAndReturn, so every lookup below happens in that read
        // closure.
        final Job job = jobObject.getJob();
        // The execution is reattached like the job object, so both come from gr before the
        // listeners capture them.
        jobExecution = gr.reattach(jobExecution);
        // A new plugin job is built on every call and gets a fresh random UUID in the chain below,
        // so retries never share a UUID.
        BackupRecoveryJobImpl pluginJob = new BackupRecoveryJobImpl();

        /*
         * Resolve objects
         */
        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        // The target location must exist, and its discovery item is cast to VmwareDiscoveryItem; a
        // target that is not DiscoveryItemAware fails with ClassCastException.
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        // Unlike the source and the target location, the target VM may be absent; the plugin job
        // then gets a null target VM.
        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
        final VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();
        // Multiple-channel processing below is enabled only when this is false and the job option
        // is true; a null option counts as false.
        boolean isSkipForDirectConnect = targetDi.hasProxyTransporter();

        /*
         * Prepare input parameters
         */

        // Transporters
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
        // The target transporter is optional; when it is null, no transporter VM is resolved,
        // targetTransporterInfo stays null, and the volatile-object listener gets no transporter
        // discovery item.
        ResolveTransporterVmResponse targetTransporterVmResponse =
                targetTransporter != null ? vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter) : null;

        VmwareTransporterHostInfo targetTransporterInfo = null;
        if (targetTransporter != null) {
            targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(
                    targetTransporter,
                    targetTransporterVmResponse.getHostInfo(),
                    targetTransporterVmResponse.getVirtualMachine()
            );
        }
        // Describes the target location and its discovery item for the plugin.
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        //savepoint
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        // The id part of the savepoint vid is passed, or null when the job object has no savepoint
        // vid; the selection's savepoint UUID is read without a null check when the plugin job is
        // filled.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        // mapping
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

        // target vm name
        JobOptions jobOptions = job.getJobOptions();
        // The name is derived from the job type, the naming option, the source backup's name and
        // the job object's explicit target name.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(),
                jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());

        // annotation
        String annotation = Lang.get("vmware.services.job.execution.annotation",
                BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        // target storage, folder
        String folderMorId = null;
        // A missing folder leaves folderMorId null in the mapping info.
        Folder folder = InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
        if (folder != null) {
            folderMorId = folder.getMorId();
        }
        // Resolves the target storage for the VM configuration files from the job object through
        // the same mapping resolver.
        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);

        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(
                targetConfigStorageMorId, folderMorId, vdiskMapping, vnicMapping
        );

        // options
        JobConstants.TRANSPORTER_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORTER_MODE.class, jobOptions.getTransporterMode());
        // Encryption and network acceleration are derived from the source and target transporters,
        // the job and the source backup; a null target transporter is passed straight through.
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        // Only FORCE_THIN requests thin conversion; any other value, including null, gives false.
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);

        // startDate
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        /*
         * Prepare data
         */
        pluginJob.setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(sourceItem.getRepository(), false))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setSourceVmTemplate(sourceItem.isVmTemplate())
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(jobOptions.getRecoveryType()))
                .setConvertToThinDisk(convertToDiskToThin)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setTransporterMode(transporterMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setEnabledMultipleChannelsProcessing(!isSkipForDirectConnect && (boolean) ObjectUtils.firstNonNull(jobOptions.getEnabledMultipleChannelsProcessing(), false))
                .setChannelsPerDisk(jobOptions.getChannelsPerDisk());

        /*
         * Add customState
         */
        pluginJob
                .setCustomState(jobObject.getCustomState());


        /*
         *  Listeners
         */
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // Progress is reported under the source backup name and the computed target VM name and
        // forwarded to the run listener.
        final JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
        // The custom-state listener receives the job object, so state the plugin reports can be
        // written back to it.
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        // Volatile objects are tracked against the target discovery item and, when one was
        // resolved, the target transporter VM's discovery item.
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job,
                null, targetDi, null, targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(), activity);
        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter,
                targetTransporter, targetVmName);
        // Locks taken by the plugin are owned by the job and carry the REPLICATION_JOB_RUN reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job),
                LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN,
                accountInfo);

        /*
         * Create request
         */
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /*===========================
     * Job Run SPI overrides
     *===========================*/

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Every Throwable from the steps below becomes a failed, retryable response, and the
        // finally block counts the run in every case.
        try {
            /*
             * Prepare
             */
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // Only RECOVERY_VMS jobs pass this check.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            // The execution is looked up by id; preparePluginCall later reattaches it inside the
            // read closure.
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

            // The plugin holder is job-level action state, while the transporter detection result
            // is job-object state; both are used without a null check.
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            // The plugin job service is chosen by the source backup's hypervisor type. The disk
            // count computed next uses the previous run's generic-transporter-error flag, the load
            // allocated at transporter detection and runCount, which is 0 on the first run and 1
            // on the first retry.
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

            /*
             * Disks count to process calculation
             */
            final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                    genericTransporterErrorEncountered, detectionResponse.getAllocatedLoad(), runCount
            );

            // This state is optional; without it the plugin job gets a null bandwidth limit.
            BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

            /*
             * Prepare plugin request
             */
            final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    // The unchecked cast returns the request to readAndReturn; anything thrown
                    // here reaches the outer catch and yields a retryable failure.
                    return (T) RecoveryBackupDataCopy.this.preparePluginCall(jobObject, jobExecution,
                            detectionResponse.getSourceTransporter(),
                            detectionResponse.getTargetTransporter(),
                            executionStartTime,
                            disksToProcess,
                            request.getJobObjectRunListener(),
                            bandwidthAllocationState != null ? bandwidthAllocationState.getBandwidthLimit() : null);
                }
            });

            /*
             * Execute
             */
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);
            // The flag set next comes from this response, so the following run of this instance
            // sees whether this one failed with a generic transporter error.
            final RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            /*
             * Remember generic transporter error for the next run
             */
            genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);

            /*
             * Prepare response
             */
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            /*
             * Analyze target object
             */
            if (response.isOk() || response.isStopped()) {
                // Target analysis runs for stopped runs too, because a VM may already exist; any
                // JobRunnerException it throws turns the result into a retryable failure.
                analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }

            return response;

        } catch (Throwable t) {
            // The error is reported through the alerter before the failed response is built, so it
            // is recorded even though a retry may follow.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Counting in finally means failed and stopped runs also raise runCount. Example:
            // after one failed run, the retry computes its disk count with runCount 1.
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight for this action's run phase, set against a post-run weight of 2.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {

        // Only a last plugin job gets updated; without one the call goes straight to the
        // superclass.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            // The target vid read here may have been set by analyzeTargetObject, so a closing
            // plugin job can name a VM created by the last run.
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {

                // The target is cast to the VMware VirtualMachine model; if nothing is found, the
                // plugin job keeps its earlier target VM.
                VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (vm != null) {
                    ((BackupRecoveryJobImpl) pluginJob)
                            .setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            }
        }

        // The superclass is called whether or not the target VM was updated.
        super.closeLastPluginCall(sourceObject);
    }

    /*==============================
     * Analyze done job
     *==============================*/

    private void analyzeTargetObject(final RunDataCopyResponse runDataCopyResponse, JobObject jobObject, final SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        // Only a finished backup-recovery state is analyzed; a null or any other state leaves the
        // job object unchanged.
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState != null && (lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
            //selected recovered vm by morId
            BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
            // With no recovered VM id, a stopped run returns quietly, since stopping before VM
            // creation is expected; otherwise the run fails with the "no.vm2" message.
            if (finishedJob.getRecoveredVmIdentifier() == null) {
                if (wasStopped) {
                    //Stopped before a vm was created
                    return;
                }

                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
            }
            // Reattached before the target vid is read and before the VM reference is saved.
            jobObject = gr.reattach(jobObject);

            try {
                //account
                final String targetVid = jobObject.getTargetLuVid();
                // The account request pairs the recovered VM's morId with the target location's
                // datacenter, which requires the target location to be DatacenterAware.
                AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

                    @Override
                    public <T> T execute() throws Exception {
                        DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                        String morId = finishedJob.getRecoveredVmIdentifier();
                        return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                    }
                });
                // Discovery accounts the VM by morId and returns the inventory model, or null when
                // it is not found.
                AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
                VirtualMachine vm = accountResponse.getVm();
                // When no VM comes back, the target vid is left as it was, so the check below
                // decides whether the run still fails.
                if (vm != null) {

                    /*
                     * Attach vm to jobObject
                     */
                    vm = gr.reattach(vm);
                    jobObject.setTargetVid(InventoryTypeService.toVid(vm));
                    gr.save(jobObject);
                }
            } catch (Throwable t) {
                // Every failure while accounting, including the cast above, is rethrown as
                // JobRunnerException.
                throw new JobRunnerException(t);
            }

            // A target vid set here or in an earlier run means success: pending edit changes on
            // the job object are applied and saved in a write closure. Without one, the run fails
            // with the "no.vm1" message.
            if (jobObject.getTargetVid() != null) {
                try {
                    //Synchronize datacopy
                    final JobObject finalJobObject = jobObject;
                    // The job object is reattached inside the write closure before
                    // applyEditChanges, so the save runs within that write.
                    gr.write(() -> {
                        JobObject jo = gr.reattach(finalJobObject);
                        jo.applyEditChanges();
                        gr.save(jo);
                    });
                } catch (Exception e) {
                    // Write failures are wrapped so that run reports them as a retryable failure.
                    throw new JobRunnerException(e);
                }
            } else {
                //Created vm was not found/accounted

                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
            }
        }
    }
}
