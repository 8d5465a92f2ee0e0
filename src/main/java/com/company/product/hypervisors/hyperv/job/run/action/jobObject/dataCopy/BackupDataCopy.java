/*
 * Runs the data copy for Hyper-V backup jobs. The run method checks that the job type is BACKUP.
 * It then builds a plugin ExecuteJobRequest from action states that earlier steps stored in the
 * context (transporter selection, differential mode, backup mode, bandwidth) and sends it through
 * runDataCopyCall. After savepoint corruption or an invalid disk mapping is detected it rebuilds
 * the request and sends it once more. OK or stopped results go to analyzeBackupObjectTarget. The
 * per-instance runCount goes up on every call to run and feeds the disk count of the next request.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervMetadata;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupMappingInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobVolatileObjectListener;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Because the scope is prototype, each instance starts with its own runCount at zero.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopyHyperv {
    public final static String BEAN_NAME = "HypervBackupDataCopy";

    /**
     * The only job type this action accepts. Run checks it through assertSupportedJob before any
     * plugin work.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * Counts calls to run, including failed ones. The first call passes 0 to
     * determineProcessedDiskCount, the second passes 1, and so on.
     */
    private int runCount = 0;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request){
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // If this check throws, the catch below turns the error into a failed response that
            // can be retried.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Stopped runs are analyzed too, with the stopped flag passed along, so the target
            // backup object is still updated after a stop. Failed runs skip this.
            if (response.isOk() || response.isStopped()) {
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                // The job execution is loaded only for its schedule name, which
                // analyzeBackupObjectTarget needs.
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                dataCopyProcessingService.analyzeBackupObjectTarget(runDataCopyResponse,
                        jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(),
                        response.isStopped(), null,
                        jobRunContext.getCustomKeepSavepointType(),
                        jobRunContext.getCustomKeepSavepointCount(),
                        jobObjectRunContext.getJobExecutionStep(),
                        jobExecution.getSummary().getScheduleName(),
                        getKeepImmutableSavepointCount(jobRunContext));
            }
            // The differential tracking change is reported only for a fully OK run, not for a
            // stopped one.
            if (response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Runs after both the normal return and the catch, so every call counts toward the
            // next request's disk count.
            ++runCount;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight of 100 whatever the context holds.
        return 100;
    }

    /**
     * Makes one plugin call, or two at most. The second call happens only when the first failed
     * without a differential tracking error and one of the corruption or disk mapping detectors
     * reports a problem.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext, JobObjectRunListener jobObjectRunListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);

        // After a differential tracking error no second call is made, and retry may be turned off
        // by the inherited helper.
        if(response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            prohibitRetryOnDifferentialError(jobObjectRunContext, response);
        } else {

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The || short-circuits: when detectBackup returns true, the disk mapping check is not
            // run. Either one being true triggers the second call. The request is built again
            // instead of reused, so the latest failure reason is read again. runCount has not
            // changed in between, so the disk count input stays the same.
            if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity) ||
                    dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
                response = runDataCopyCall(request);
            }

        }
        // Returns the second call's response when one was made, otherwise the first.
        return response;
    }

    /**
     * Expects the parent context to hold a HypervisorPluginHolder, and this context to hold
     * transporter selection, differential mode and backup mode states. All of these are
     * dereferenced with no null check. Only BandwidthAllocationState may be missing.
     */
    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext,
                                                     ExtendedCallResult.REASON lastPluginFailureReason,
                                                     JobObjectRunListener jobObjectRunListener) throws Exception {
        final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);

        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        // The plugin job service is chosen by the hypervisor type of the source object.
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

        JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
        final DateTime executionStartTime = jobObjectRunContext.getParentContext().getJobRunStatistics().getJobStarted();

        // The first flag is true only when the last plugin failure was GENERIC_TRANSPORTER_ERROR.
        // A null or other reason gives false. The service combines it with the allocated load and
        // runCount.
        int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(), runCount);

        final SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);

        final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

        // preparePluginCall runs through gr.readAndReturn, and it reattaches the job object and
        // execution to gr before reading their fields. The closure's generic result is cast back
        // to ExecuteJobRequest. When no bandwidth state exists, a null limit is passed.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) preparePluginCall(jobObject, jobExecution,
                        detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                        executionStartTime, disksToProcess,
                        jobObjectRunContext.isSkipSwap(),
                        jobObjectRunContext.isSkipUnusedBlocks(),
                        differentialModeResponse.getDifferentialTrackingMode(),
                        differentialModeResponse.getDifferentialTrackingFallbackAction(),
                        differentialModeResponse.isResetHypervisorBeforeRun(),
                        jobObjectRunListener,
                        jobObjectRunContext,
                        backupModeResponse.isFullBackup(),
                        backupModeResponse.getFullBackupMode(),
                        bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit()
                );
            }
        });

        // Bundles the plugin request with the source info, the chosen plugin job service and the
        // context for runDataCopyCall.
        RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
        return runDataCopyRequest;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            // The reattached instance is assigned back, so super receives it too.
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                BackupObject bo = InventoryUtils.get(this.gr, sourceObject.getTargetVid());
                if (bo != null) {
                    ((VmBackupJobImpl) pluginJob).setTargetBackupObject(
                            new JobObjectInfo(bo.getUuid(), bo.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    private ExecuteJobRequest preparePluginCall(JobObject jobObject,
                                                JobExecution jobExecution,
                                                TransporterHost sourceTransporter,
                                                TransporterHost targetTransporter,
                                                DateTime startTime,
                                                int disksToProcess,
                                                boolean skipSwap,
                                                boolean skipUnusedBlocks,
                                                JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
                                                JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
                                                boolean resetHypervisorBeforeRun,
                                                JobObjectRunListener jobObjectRunListener,
                                                JobObjectRunContext jobObjectRunContext,
                                                boolean fullBackup,
                                                JobConstants.FULL_BACKUP_MODE fullBackupMode,
                                                @N Long bandwidthLimit) {
        // These entities were captured outside the read closure and are reattached to gr before
        // use.
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        VmBackupJobImpl pluginJob = new VmBackupJobImpl();

        // The source VM and target repository come from getExisting and are used with no null
        // check. The credential and target backup object come from get and are checked for null.
        VirtualMachine sourceItem = InventoryUtils.getExisting(this.gr, jobObject.getSourceVid());
        HypervDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        HypervHost sourceHost = sourceItem.getHost();
        HypervHypervisorHostInfo sourceHostInfo = this.hypervPluginDtoHelperService.toPluginType(sourceDi, sourceHost);
        TransporterHostInfo sourceTransporterInfo = HypervPluginDtoHelperService.toPluginType(sourceTransporter);
        // A target transporter is optional. Without one, the plugin gets a null target transporter
        // info.
        TransporterHostInfo targetTransporterInfo = targetTransporter != null ?
                PluginDtoHelperService.toPluginType(targetTransporter) : null;
        BackupRepository targetStorage = InventoryUtils.getExisting(this.gr, jobObject.getTargetStorageVid());
        PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(targetStorage, false);
        Map<String, Boolean> vdiskMapping = dataCopyProcessingService.createDiskMapping(jobObject, sourceItem);
        JobOptions jobOptions = job.getJobOptions();
        VmBackupMappingInfo mappingInfo =  new VmBackupMappingInfo(vdiskMapping);

        JobConstants.TRANSPORTER_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORTER_MODE.class, jobOptions.getTransporterMode());

        boolean useEncryption = this.isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);

        // Network acceleration also takes into account whether compression is enabled on the
        // target repository.
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = this.getNetworkAccelerationMode(
                sourceTransporter, targetTransporter, job, sourceItem, targetBackupRepository.isCompressionEnabled());

        JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        // App-aware processing is on only when the job mode is not NONE and the job object has it
        // enabled. Ignoring failures also needs mode VSS_IGNORE_ERRORS. For example,
        // VSS_IGNORE_ERRORS with the object disabled leaves both flags false.
        boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode)
                && jobObject.getAppAwareEnabled();
        boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
        boolean enableAppAwareAgent = isEnableAppAwareAgent(jobOptions);

        Credential credential = null;
        if (jobObject.getCredentialVid() != null) {
            credential = InventoryUtils.get(gr, jobObject.getCredentialVid());
        }

        // The start time is moved into the job's timezone. It is used as the start date and as the
        // English formatted date string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        BackupObject targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

        // Skipping unused blocks applies only to Windows VMs. The check needs that plus a data
        // consistency flag that is non-null and true. A requested skip on a non-Windows VM turns
        // both off.
        skipUnusedBlocks = skipUnusedBlocks && sourceItem.isWindowsPlatform();

        boolean checkSkipUnusedBlocks = skipUnusedBlocks &&
                (jobObject.getDataConsistencyCheckEnabled() != null && jobObject.getDataConsistencyCheckEnabled());
        Integer blockSize = dataCopyProcessingService.getBlockSize();

        // createVmMetadata returns null when collection fails, so the plugin job can receive null
        // source metadata.
        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);

        // A fresh random UUID is made on every preparation, so the second call in runInternal gets
        // a different plugin job UUID from the first.
        pluginJob
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceHostInfo(sourceHostInfo)
                .setTargetBackupRepository(targetBackupRepository)
                .setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()), sourceItem.isClustered())
                .setSourceVmMetadata(createVmMetadata(sourceVmMetadataRequest))
                .setTargetBackupObject(targetItem != null ?
                        new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null)
                .setVmMappingInfo(mappingInfo)
                .setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
                .setUseAppAwareProcessing(useAppAware)
                .setEnableAppAwareAgentMode(enableAppAwareAgent)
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
                .setFullBackup(fullBackup)
                .setFullBackupMode(fullBackupMode)
                .setCredential(PluginDtoHelperService.toPluginType(credential, sourceItem.getIpAddresses()))
                .setBandwidthLimit(bandwidthLimit)
                .setTimestampFormat(LocaleUtils.getTimestampFormat10());

        // The job object's saved custom state goes to the plugin. The custom state listener built
        // below is given the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // Every listener and the lock service below act under the system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService,
                sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        HypervJobVolatileObjectListener vol = new HypervJobVolatileObjectListener(volatileObjectService, gr,
                runAsService, accountInfo, job, sourceDi, null, sourceDi, null,
                sourceHost, null, sourceHost, null, activity);
        PluginEventListener jel = new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService,
                alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, null);
        // Plugin locks are owned by the job and tagged with the backup job run reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter,
                runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN,
                accountInfo);

        // Quiescing is passed only when an agent state is present in the context; otherwise the
        // plugin gets null. The injected service is shared by this instance, so its stop listener
        // is set and it is initialized with this context on each preparation.
        QuiescingService quiescingService = null;
        boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);
        if (agentInstalled) {
            quiescingService = this.quiescingService;
            ((QuiescingServiceImpl) quiescingService).setJobStopListener(getPluginStopListener());
            ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
        }

        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setQuiescingService(quiescingService)
                .setLockService(pluginLockService)
                ;
    }

    /**
     * True only when app-aware mode is not NONE and the agent mode is ENABLED.
     */
    boolean isEnableAppAwareAgent(JobOptions jobOptions) {
        return !JobOptions.APP_AWARE_MODE.NONE.equals(jobOptions.getApplicationAwareMode()) &&
                JobOptions.APP_AWARE_AGENT_MODE.ENABLED.equals(jobOptions.getApplicationAwareAgentMode());
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed post-run weight of 2.
        return 2;
    }

    /**
     * Collects the VM metadata through the discovery service, writes it as JSON with the shared
     * Gson instance, and returns UTF-8 bytes. Any Throwable is logged and null is returned, so a
     * metadata failure does not stop the request from being built.
     */
    private byte[] createVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) {
        try {
            HypervMetadata hypervMetadata = hypervDiscoveryService.collectVmMetadata(vmMetadataRequest);
            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(hypervMetadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }
}
