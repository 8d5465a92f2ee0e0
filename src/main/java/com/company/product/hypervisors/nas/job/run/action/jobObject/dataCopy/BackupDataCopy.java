/*
 * Runs the backup data copy for one NAS file share job object. run checks that the job is a backup
 * job, builds a plugin ExecuteJobRequest and hands it to the inherited data copy call. That
 * request carries the share connection, source folders, transporters, target repository, options
 * and serialized metadata. If the savepoint corruption handling service flags the first result,
 * the request is rebuilt and the copy runs once more. After an OK or stopped run, the backup
 * object target is analyzed. Before the last plugin call is closed, the plugin job is refreshed
 * with the current target backup object.
 */
package com.company.product.hypervisors.nas.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;
import com.company.product.api.plugin.plugins.nas.job.backup.NasBackupJob;
import com.company.product.api.plugin.plugins.nas.job.backup.NasMetadata;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.job.run.action.jobObject.listener.NasJobPluginEventListener;
import com.company.product.hypervisors.nas.job.run.action.jobObject.listener.NasJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so runCount and any per-call
 * state inherited from AbstractDataCopy belong to that one instance.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopy {

    public static final String BEAN_NAME = "NasBackupDataCopy";

    /**
     * Passed to assertSupportedJob in run; BACKUP is the only job type in the set.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * Counts calls to run on this instance, failures included, because the increment sits in a
     * finally block. It is passed to determineProcessedDiskCount, so the first call on a fresh
     * instance passes 0, the next 1, and so on.
     */
    private int runCount = 0;

    // ------------------------------------------------------------------------
    // --- Public methods -----------------------------------------------------
    // ------------------------------------------------------------------------

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // If this throws for another job type, the catch below turns it into a failed,
            // retryable response.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // run data copy
            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());
            // The inherited createResponse maps the data copy result to the action response whose
            // isOk and isStopped flags drive the two branches below.
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // A stopped run is analyzed as well, and response.isStopped() is passed along so the
            // analysis can tell a partial copy from a complete one.
            if (response.isOk() || response.isStopped()) {
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                // The job execution is loaded by the parent context's id only to read the schedule
                // name for the analysis call.
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                // analyze backup object target
                dataCopyProcessingService.analyzeBackupObjectTarget(
                        runDataCopyResponse,
                        jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(),
                        response.isStopped(),
                        null,
                        jobRunContext.getCustomKeepSavepointType(),
                        jobRunContext.getCustomKeepSavepointCount(),
                        jobObjectRunContext.getJobExecutionStep(),
                        jobExecution.getSummary().getScheduleName(),
                        getKeepImmutableSavepointCount(jobRunContext)
                );
            }

            // The differential tracking change is reported only for a fully OK run, not for a
            // stopped one.
            if (response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        }
        catch (Throwable t) {
            // Every Throwable, including Errors, is reported through alerter and returned as a
            // failed response marked retryable. run therefore never throws to its caller.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(true);
        } finally {
            // Runs on success, stop and failure alike, so the next attempt on this instance sees a
            // higher runCount.
            ++runCount;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Constant regardless of context. Against the post-run weight of 2, the run step counts 50
        // times as much.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    // ------------------------------------------------------------------------
    // --- Private methods ----------------------------------------------------
    // ------------------------------------------------------------------------

    private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext, JobObjectRunListener jobObjectRunListener) throws Exception {
        // first run
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
        // First attempt. Its response is the result unless corruption handling asks for a second
        // run.
        RunDataCopyResponse response = runDataCopyCall(request);

        // let savepoint corruption handling inspect the result
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        // If detectBackup returns true, the whole request is built again rather than reused. A
        // fresh build re-reads the last failure reason and the target backup object, and gives the
        // plugin job a new UUID. Only one extra run happens; its response is returned without
        // another check.
        if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity)) {
            // detected -> must run again
            request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
            response = runDataCopyCall(request);
        }
        return  response;
    }

    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext, ExtendedCallResult.REASON lastPluginFailureReason, JobObjectRunListener jobObjectRunListener) throws Exception {
        final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        // The parent context must already hold a HypervisorPluginHolder, and this context a
        // SelectAndLockTransportersResponse and a SelectBackupModeResponse. None of them is
        // null-checked before use.
        final HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
        final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        final JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
        final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        // The plugin job service is selected by the source hypervisor type from the source info.
        final JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        final DateTime executionStartTime = jobObjectRunContext.getParentContext().getJobRunStatistics().getJobStarted();
        final SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        // The first argument is true only when the last plugin failure was
        // GENERIC_TRANSPORTER_ERROR. Together with the allocated transporter load and runCount, it
        // decides how many disks the plugin should process in this attempt.
        final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason, detectionResponse.getAllocatedLoad(), runCount);

        // preparePluginCall runs inside gr's readAndReturn closure, which performs its reattach
        // and inventory lookups. The result comes back through an unchecked generic cast to
        // ExecuteJobRequest.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(), executionStartTime, disksToProcess, jobObjectRunListener, jobObjectRunContext, backupModeResponse.isFullBackup(), backupModeResponse.getFullBackupMode());
            }
        });
        // Bundles the source info, the plugin request, the hypervisor-specific job service and the
        // context for the inherited runDataCopyCall.
        RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
        return runDataCopyRequest;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // When no plugin call has been made, only the superclass close below runs.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if(pluginJob != null) {
            // The source object is reattached before its target vid is read.
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                // preparePluginCall sets a null target backup object when none exists for the
                // target vid. Here the object is looked up again and, if found, set on the last
                // plugin job. The cast holds because preparePluginCall always builds a
                // NasBackupJob.
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (bo != null) {
                    ((NasBackupJob) pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()));
                }
            }
        }
        // Called in every case, with the reattached source object whenever a plugin job existed.
        super.closeLastPluginCall(sourceObject);
    }

    private ExecuteJobRequest preparePluginCall(JobObject jobObject,
                                                JobExecution jobExecution,
                                                TransporterHost sourceTransporter,
                                                TransporterHost targetTransporter,
                                                DateTime startTime,
                                                int disksToProcess,
                                                JobObjectRunListener jobObjectRunListener,
                                                JobObjectRunContext jobObjectRunContext,
                                                boolean fullBackup,
                                                JobConstants.FULL_BACKUP_MODE fullBackupMode) {

        // Both the job object and the job execution are reattached to gr before their job,
        // component mappings and other data are read.
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();

        jobExecution = gr.reattach(jobExecution);

        //Create plugin job
        NasBackupJob pluginJob = new NasBackupJob();

        // getExisting is used for the source share and the target storage, while the target backup
        // object below uses get and is null-checked.
        NasFileShare sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        NasDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();

        // Resolve source folders
        List<String> sourceFolders = new ArrayList<>();
        // Each component mapping contributes its source identifier as one folder, in mapping
        // order. For two mappings the plugin receives a two-element folder list.
        for (JobObjectComponentMapping cm : jobObject.getComponentMappings()) {
            sourceFolders.add(cm.getSourceIdentifier());
        }
        // without component mappings a folder must still be specified for cifs/nfs
        if (sourceFolders.isEmpty()) {
            // Applies only when the job object has no component mappings, giving the plugin a
            // single-element list.
            sourceFolders.add(".");
        }

        // Name and path come from the share, while credentials and advanced mount options come
        // from its discovery item. CIFS maps to CIFS and any other connection type maps to NFS.
        FileShareHostInfo fileShareHostInfo = new FileShareHostInfo(
                sourceItem.getName(),
                sourceItem.getDiscoveryItem().getUsername(),
                sourceItem.getDiscoveryItem().getPassword(),
                sourceItem.getPath(),
                sourceItem.getConnectionType().equals(NasFileShare.CONNECTION_TYPE.CIFS) ? FileShareHostInfo.CONNECTION_TYPE.CIFS : FileShareHostInfo.CONNECTION_TYPE.NFS,
                sourceItem.getDiscoveryItem().getAdvancedMountOptions());

        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
        // The source transporter is always converted. A missing target transporter is passed to
        // the plugin as null.
        TransporterHostInfo targetTransporterInfo = targetTransporter != null ? PluginDtoHelperService.toPluginType(targetTransporter) : null;

        BackupRepository targetStorage = InventoryUtils.getExisting(gr, jobObject.getTargetStorageVid());

        // The converted repository's compression flag is also used below to choose the network
        // acceleration mode.
        PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(targetStorage, false);

        // The job start is converted to the job's resolved timezone. That single value feeds the
        // start date, the formatted start date and the metadata request.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        // May be null when no backup object exists for the target vid. In that case both the
        // target backup object and the last savepoint UUID are sent as null.
        BackupObject targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
        JobOptions jobOptions = job.getJobOptions();

        // Encryption and network acceleration are decided by inherited helpers from both
        // transporters, the job and the source share.
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, targetBackupRepository.isCompressionEnabled());

        // The job option's differential tracking mode is converted to the plugin's enum.
        JobConstants.DIFF_TRACKING_MODE diffTrackingMode = DtoHelperService.convertTo(JobConstants.DIFF_TRACKING_MODE.class, jobOptions.getDifferentialTrackingMode());
        Integer blockSize = dataCopyProcessingService.getBlockSize();

        // The metadata request is built from the execution, the converted start time and the
        // share, then serialized by createNasMetadata for the plugin job.
        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);

        // A random UUID is generated on every build, so a rerun in runInternal sends a plugin job
        // with a different UUID. The same timestamp format is used both for the formatted start
        // date and as the job's timestamp format.
        pluginJob.setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setTargetBackupRepository(targetBackupRepository)
                .setTargetBackupObject(targetItem != null ? new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null)
                .setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setFullBackup(fullBackup)
                .setFullBackupMode(fullBackupMode)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setDiffTrackingMode(diffTrackingMode)
                .setEncryptData(useEncryption)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBlockSize(blockSize)
                .setDisksToProcess(disksToProcess)
                .setFileShareHostInfo(fileShareHostInfo)
                .setSourceFolders(sourceFolders)
                .setSourceFileShareMetadata(createNasMetadata(sourceVmMetadataRequest))
                .setTimestampFormat(LocaleUtils.getTimestampFormat10())
        ;

        // fill in custom state
        pluginJob.setCustomState(jobObject.getCustomState());

        // Create all required listeners
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        // The share name is passed for both name parameters of the progress listener. Every
        // listener uses the system account created just above.
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
        // The custom state listener receives the job object, so state reported by the plugin can
        // be stored against the same object whose custom state was copied into the plugin job.
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        NasJobVolatileObjectListener vol = new NasJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, null, activity);
        PluginEventListener jel = new NasJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter);
        // Locks requested by the plugin are taken with the job as owner and BACKUP_JOB_RUN as the
        // reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);

        // The stop listener comes from the superclass, while the other listeners are created for
        // this request.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /**
     * Copies the job name, UUID, retention and expiry flags, and the converted protected policy
     * into NasMetadata. This is serialized to JSON with the shared Gson instance and returned as
     * UTF-8 bytes.
     */
    private byte[] createNasMetadata(CreateSavepointMetadataRequest metadataRequest) {
        try {
            NasMetadata metadata = new NasMetadata()
                    .setJobName(metadataRequest.getJobName())
                    .setJobUuid(metadataRequest.getJobUuid())
                    .setUseJobRetention(metadataRequest.getUseJobRetention())
                    .setExpired(metadataRequest.getExpired())
                    .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, metadataRequest.getProtectedPolicy()));
            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(metadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            // Any failure during conversion or serialization is reported and yields null metadata,
            // so the plugin job is still built instead of failing the run.
            alerter.error(t);
            return null;
        }
    }
}
