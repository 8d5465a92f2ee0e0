/*
 * Base class for job-object actions that run a data copy through a plugin JobService and then
 * close the plugin job. runDataCopyCall executes the plugin request and remembers it in
 * runDataCopyRequest. It logs timing and transfer statistics, turns the plugin result into a
 * RunDataCopyResponse, and appends the plugin reason to a DataCopyExternalState kept in the object
 * run context. postRun must follow: it closes the remembered plugin job and marks obsolete the
 * volatile objects that runDataCopyCall collected from the plugin listener. The remaining helpers
 * let subclasses map responses, choose acceleration and encryption, and build savepoint metadata
 * requests.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.StepRuntimeInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.job.run.processing.action.jobObject.events.CompressionCantBeUsedAlarm;
import com.company.product.services.job.run.processing.action.jobObject.events.EncryptionCantBeUsedAlarm;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.DataCopyProcessingService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.savepoint.core.SavepointRetentionMigrateService;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses call runDataCopyCall one or more times during the main run. postRun then finishes the
 * last call, and runDataCopyRequest and nonRemovedVolatileObjects carry state between the two
 * steps.
 */
public abstract class AbstractDataCopy extends AbstractJobObjectAction implements DataCopyAction {
    @Autowired
    protected LicensingService licensingService;
    @Autowired
    protected BrandingResolver brandingResolver;
    @Autowired
    protected RunAsService runAsService;
    @Autowired
    protected VolatileObjectService volatileObjectService;
    @Autowired
    protected PluginService pluginService;
    @Autowired
    protected SavepointCorruptionHandlingService savepointCorruptionHandlingService;
    @Autowired
    protected DataCopyProcessingService dataCopyProcessingService;
    @Autowired
    protected LockService lockService;
    @Autowired
    protected JobOperationUtilityService jobOperationUtilityService;
    @Autowired
    protected JobSchedulingService jobSchedulingService;
    @Autowired
    protected TapeService tapeService;
    @Autowired
    protected EventDataMiningService eventDataMiningService;
    @Autowired
    protected SavepointRetentionMigrateService savepointRetentionMigrateService;
    @Autowired
    protected BackupObjectService backupObjectService;
    // TODO this is a state, make sure to not change existing state behavior
    protected RunDataCopyRequest runDataCopyRequest;

    // volatile objects still active after plugin calls; marked obsolete in postRun
    private List<ReportObjectCreatedRequest> nonRemovedVolatileObjects = new ArrayList<>();

    /**
     * Closes the plugin job remembered from the last runDataCopyCall. Any close failure arrives
     * here as a JobRunnerException and becomes a failed response. The finally block still marks
     * the collected volatile objects obsolete, whatever the outcome of the close.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            // Uses the context's source object, whose custom state is handed to stateful plugin
            // jobs before they are closed.
            closeLastPluginCall(request.getContext().getSourceObject());

            return RunJobObjectActionResponse.succeeded();
        } catch (JobRunnerException e) {
            alerter.error(e);
            return RunJobObjectActionResponse.failed(e);
        } finally {
            if (!nonRemovedVolatileObjects.isEmpty()) {
                try {
                    MarkObsoleteRequest markRequest = new MarkObsoleteRequest().setObjects(nonRemovedVolatileObjects);
                    volatileObjectService.markObsolete(markRequest);

                    // The list is replaced only after markObsolete succeeds. If markObsolete
                    // throws, the error is logged and the same objects are sent again on the next
                    // postRun.
                    nonRemovedVolatileObjects = new ArrayList<>();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Runs one plugin execute call and converts its result. It never throws: any Throwable becomes
     * a failed, non-retryable response with the throwable as its reason.
     */
    protected RunDataCopyResponse runDataCopyCall(final RunDataCopyRequest request) {
        JobVolatileObjectListener volatileListener = null;
        try {
            JobService pluginJobService = request.getPluginJobService();
            ExecuteJobRequest pluginRequest = request.getPluginRequest();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();

            alerter.l7info("services.jobrunner.jo.action.vm.processing.call.start", pluginRequest.getJob().toString());
            final DateTime start = DatetimeUtils.getCurrentDatetime();

            // Stored before execute, so closeLastPluginCall and getLastPluginJob can still reach
            // this plugin request even if execute throws.
            runDataCopyRequest = request;
            // The listener is captured before execute so the finally block can collect its active
            // objects even when execute fails.
            volatileListener = request.getPluginRequest().getJobVolatileObjectListener();
            final ExtendedCallResult pluginResponse = pluginJobService.execute(pluginRequest);
            // Wall-clock duration in milliseconds. For example, a start at 10:00:00.000 and an end
            // at 10:00:02.500 gives 2500.
            final long durationMs = DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis();

            // When the plugin returns null, every field in the finish log shows the localized N/A
            // text.
            String NA = Lang.get("common.na");
            alerter.l7info("services.jobrunner.jo.action.vm.processing.call.finish",
                    pluginResponse == null ? NA : pluginResponse.getResult(),
                    pluginResponse == null ? NA : pluginResponse.canRetry(),
                    pluginResponse == null ? NA : pluginResponse.getReasonInfo().getReason(),
                    pluginResponse == null ? NA : Utils.getDescription(pluginResponse.getReasonInfo().getException()),
                    RenderingUtils.prettyMilliseconds(durationMs));

            // The plugin's last progress report feeds both the response and the statistics log.
            final JobStateInfo lastReport = pluginRequest.getJobProgressListener().getLastReport();
            RunDataCopyResponse response = createPluginCallResponse(pluginResponse, durationMs, lastReport);
            logDataCopyResults(jobObjectRunContext, jobRunContext, lastReport);

            // A reason is recorded for every call, successful ones included, so the history grows
            // by one entry per runDataCopyCall.
            accountFailureReason(jobObjectRunContext, response);
            return response;

        } catch (Throwable t) {
            alerter.error(t);
            return RunDataCopyResponse.failed(false)
                    .setReason(t);
        } finally {
            // The listener must be an AbstractJobVolatileObjectListener for this cast. Its active
            // objects build up across calls until postRun marks them obsolete.
            if (volatileListener != null) {
                // report removal at the very end of the operation
                nonRemovedVolatileObjects.addAll(((AbstractJobVolatileObjectListener) volatileListener).getActiveObjects());
            }
        }
    }

    /**
     * A null plugin result becomes a retryable failure with the localized "empty" reason.
     * Otherwise the result is mapped to OK, FAILED or STOPPED, keeping the plugin's retry flag
     * where one applies.
     */
    private RunDataCopyResponse createPluginCallResponse(ExtendedCallResult pluginResponse, long durationMs, JobStateInfo lastReport) {
        RunDataCopyResponse response;
        if (pluginResponse == null) {
            response = RunDataCopyResponse.failed(true)
                    .setReason(Lang.get("services.jobrunner.jo.action.vm.processing.call.failed.empty"));
        } else {
            ExtendedCallResult.ReasonInfo reasonInfo = pluginResponse.getReasonInfo();

            switch (pluginResponse.getResult()) {
                case OK:
                    response = RunDataCopyResponse.succeeded();
                    break;
                case FAILED:
                    // The failure reason is the reason enum's name when it is set and not NONE.
                    // Otherwise it is the exception description, or an empty string when there is
                    // no exception. For example, reason NONE plus an exception gives the
                    // exception's description.
                    response = RunDataCopyResponse
                            .failed(pluginResponse.canRetry())
                            .setReason((reasonInfo.getReason() != null &&
                                    reasonInfo.getReason() != ExtendedCallResult.REASON.NONE)
                                    ? reasonInfo.getReason().name()
                                    : (reasonInfo.getException() == null
                                    ? ""
                                    : Utils.getDescription(reasonInfo.getException())));
                    break;
                case STOPPED:
                    response = RunDataCopyResponse.stopped(pluginResponse.canRetry());
                    break;
                default:
                    // Any other result value throws here, and runDataCopyCall's catch turns that
                    // into a non-retryable failure.
                    throw new FeatureNotSupportedException("plugin response type is not supported");
            }
            // The plugin reason is copied for OK and STOPPED results too, and accountFailureReason
            // later reads it.
            response.setPluginReason(reasonInfo.getReason());
        }
        // The last job state and the duration are attached in every case, including a null plugin
        // result.
        response
                .setLastPluginJobState(lastReport)
                .setDurationMs(durationMs);
        return response;
    }

    /**
     * Returns null before any call has been made and after closeLastPluginCall has cleared the
     * stored request.
     */
    protected Job getLastPluginJob() {
        if (this.runDataCopyRequest == null || this.runDataCopyRequest.getPluginRequest() == null) {
            return null;
        } else {
            return this.runDataCopyRequest.getPluginRequest().getJob();
        }
    }

    /**
     * Does nothing when no plugin call is remembered. Every failure is wrapped in
     * JobRunnerException, so postRun has a single exception type to handle.
     */
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        if (this.runDataCopyRequest == null) {
            return;
        }

        try {
            JobService pluginJobService = this.runDataCopyRequest.getPluginJobService();
            ExecuteJobRequest pluginRequest = this.runDataCopyRequest.getPluginRequest();

            Job pluginJob = pluginRequest.getJob();
            // Stateful plugin jobs receive the source object's current custom state before they
            // are closed.
            if (pluginJob instanceof StatefulJob) {
                sourceObject = gr.reattach(sourceObject);
                ((StatefulJob) pluginJob).setCustomState(sourceObject.getCustomState());
            }

            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing", pluginJob.toString());

            CloseJobRequest closeJobRequest = new CloseJobRequest()
                    .setJob(pluginJob)
                    .setCustomStateListener(pluginRequest.getCustomStateListener())
                    .setStopListener(pluginRequest.getJobStopListener())
                    .setJobVolatileObjectListener(pluginRequest.getJobVolatileObjectListener())
                    .setJobEventListener(pluginRequest.getJobEventListener());
            pluginJobService.close(closeJobRequest);
            // The request is cleared only after close succeeds, so a failed close leaves it in
            // place for another attempt. A second postRun after a successful close does nothing.
            this.runDataCopyRequest = null;

            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing.done");
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * Maps a data-copy result to an action response. Only FAILED and STOPPED carry the retry flag,
     * and any result not listed here throws FeatureNotSupportedException.
     */
    protected RunJobObjectActionResponse createResponse(RunDataCopyResponse original) {
        RunJobObjectActionResponse response;
        switch (original.getResult()) {
            case OK:
                response = RunJobObjectActionResponse.succeeded();
                break;
            case FAILED:
                response = RunJobObjectActionResponse.failed()
                        .setReason(original.getReason())
                        .setCanRetry(original.getRetry());
                break;
            case SKIPPED:
                response = RunJobObjectActionResponse.skipped();
                break;
            case STOPPED:
                response = RunJobObjectActionResponse.stopped()
                        .setCanRetry(original.getRetry());
                break;
            case SKIP_RUN:
                response = RunJobObjectActionResponse.skipRun();
                break;
            default:
                throw new FeatureNotSupportedException("unsupported response type: " + original.getResult());
        }
        return response;
    }

    /**
     * The NONE user option returns NONE with no alarm. Otherwise compression is used only when a
     * target node exists and its id differs from the source node's id. If the source node is null
     * while the target is not, this check throws.
     */
    protected JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode(TransporterHost sourceNode, TransporterHost targetNode, com.company.product.services.job.management.core.model.Job job, Identifiable sourceObject, boolean skipAlarm) {
        // check user options
        JobOptions.NETWORK_ACCELERATION_MODE networkAccelerationMode = job.getJobOptions().getNetworkAccelerationMode();
        if (JobOptions.NETWORK_ACCELERATION_MODE.NONE.equals(networkAccelerationMode)) {
            return JobConstants.NETWORK_ACCELERATION_MODE.NONE;
        }

        // check if config allows
        boolean useCompression = targetNode != null && !targetNode.getId().equals(sourceNode.getId());
        // Same node or no target node: raises the compression alarm unless skipAlarm is set, and
        // then returns NONE.
        if (!useCompression && !skipAlarm) {
            notification(new CompressionCantBeUsedAlarm(job, sourceObject, describe(job, InventoryTypeService.toVid(sourceObject))));
        }

        // When allowed, the user's job option is converted to the plugin constant of the same
        // kind.
        return useCompression ?
                DtoHelperService.convertTo(JobConstants.NETWORK_ACCELERATION_MODE.class, networkAccelerationMode) :
                JobConstants.NETWORK_ACCELERATION_MODE.NONE;
    }

    /**
     * Returns true whenever the encryption option is not NONE. When source and target are the same
     * node, it raises an alarm but still returns true. With no target node it returns true and
     * raises no alarm.
     */
    protected boolean isUseEncryptionMode(
            TransporterHost sourceNode,
            TransporterHost targetNode,
            com.company.product.services.job.management.core.model.Job job,
            Identifiable sourceObject) {
        if (JobOptions.ENCRYPTION_MODE.NONE.equals(job.getJobOptions().getEncryptionMode())) {
            return false;
        }

        if (targetNode != null && targetNode.getId().equals(sourceNode.getId())) {
            notification(new EncryptionCantBeUsedAlarm(job, sourceObject, describe(job, InventoryTypeService.toVid(sourceObject))));
        }

        return true;
    }

    /**
     * Appends the response's plugin reason to the per-object history, recording NONE when the
     * reason is null. A null context skips this step.
     */
    private void accountFailureReason(final JobObjectRunContext jobObjectRunContext, final RunDataCopyResponse response) {
        if (null == jobObjectRunContext) {
            return;
        }

        DataCopyExternalState state = jobObjectRunContext.getActionState(DataCopyExternalState.class);
        if (null == state) {
            // The state object is created on first use and stored in the context, so later calls
            // in the same run append to the same history.
            jobObjectRunContext.addActionState(state = new DataCopyExternalState());
        }

        final ExtendedCallResult.REASON lastReason = response.getPluginReason();
        state.getPluginFailureReasonHistory().add(
                null != lastReason ? response.getPluginReason() : ExtendedCallResult.REASON.NONE
        );
    }

    /**
     * Returns the newest entry in the history, or NONE when no state exists yet. The history must
     * not be empty when the state exists, or get throws.
     */
    protected ExtendedCallResult.REASON getLastFailureReason(final JobObjectRunContext jobObjectRunContext) {
        DataCopyExternalState state = jobObjectRunContext.getActionState(DataCopyExternalState.class);
        return state == null ? ExtendedCallResult.REASON.NONE : state.getPluginFailureReasonHistory().get(state.getPluginFailureReasonHistory().size() - 1);
    }

    /**
     * Logs transfer statistics only when the plugin sent a final report. Byte counts are read only
     * from DataTransferInfo reports; other report types log N/A.
     */
    private void logDataCopyResults(final JobObjectRunContext jobObjectRunContext, final JobRunContext jobRunContext, final JobStateInfo lastReport) {
        try {
            if (null != lastReport) {
                Long copied = null;
                Long copiedUncompressed = null;
                if (lastReport instanceof DataTransferInfo) {
                    copied = ((DataTransferInfo) lastReport).getTotalCopied();
                    copiedUncompressed = ((DataTransferInfo) lastReport).getTotalCopiedUncompressed();
                }

                long dataCopyDurationS = 0;
                if (null != jobObjectRunContext && null != jobRunContext) {
                    // The duration comes from the step's child data-copy start and end times and
                    // is truncated to whole seconds. For example, 4.9 s becomes 4.
                    StepRuntimeInfo runtimeStepInfo = jobRunContext.getJobRunStatistics().getStepRuntimeInfo(jobObjectRunContext.getJobExecutionStep().getId());
                    Interval dataCopyDuration = new Interval(
                            runtimeStepInfo.getChildDataCopyStartTime(),
                            runtimeStepInfo.getChildDataCopyEndTime());
                    dataCopyDurationS = dataCopyDuration.toDurationMillis() / 1000;
                }
                alerter.l7info(Lang.get(
                        "services.jobrunner.jo.action.vm.processing.call.stats",
                        lastReport.getState(),
                        null != copied ? copied : Lang.get("common.na"),
                        null != copiedUncompressed ? copiedUncompressed : Lang.get("common.na"),
                        dataCopyDurationS,
                        null != copied ? RenderingUtils.prettySpeedToBiPSFromBytePS(null, (copied / (dataCopyDurationS == 0 ? 1 : dataCopyDurationS))) : Lang.get("common.na"),
                        null != copiedUncompressed ? RenderingUtils.prettySpeedToBiPSFromBytePS(null, (copiedUncompressed / (dataCopyDurationS == 0 ? 1 : dataCopyDurationS))) : Lang.get("common.na")
                        )
                );
            }

        } catch (Throwable t) {
            // Failures here are only logged, so the statistics never change the response that
            // runDataCopyCall returns.
            alerter.error(t);
        }
    }

    /**
     * Returns null when the run has no schedule.
     */
    protected String getScheduleName(JobRunContext jobRunContext) {
        if (jobRunContext.getJobSchedule() != null) {
            return jobRunContext.getJobSchedule().getScheduleName();
        } else {
            return null;
        }
    }

    /**
     * Returns null when the run has no schedule.
     */
    protected Integer getKeepImmutableSavepointCount(JobRunContext jobRunContext) {
        if (jobRunContext.getJobSchedule() != null) {
            return jobRunContext.getJobSchedule().getKeepImmutableSavepointCount();
        } else {
            return null;
        }
    }

    /**
     * A scheduled run is attributed to SCHEDULE, and every other run to USER.
     */
    protected AbstractRequest.INITIATOR getCurrentInitiator(JobRunContext jobRunContext) {
        return jobRunContext.isScheduledRun() ? AbstractRequest.INITIATOR.SCHEDULE : AbstractRequest.INITIATOR.USER;
    }

    /**
     * Builds savepoint metadata for a source item. The job's retention is used unless the job
     * takes retention from its schedule. When the execution has a custom keep count, an expiry is
     * calculated from jobStart and the savepoint is protected until that date.
     */
    protected CreateSavepointMetadataRequest createSourceVmMetadataRequest(JobExecution jobExecution, final DateTime jobStart, Identifiable sourceItem) {
        jobExecution = gr.reattach(jobExecution);
        com.company.product.services.job.management.core.model.Job job = jobExecution.getJob();
        CreateSavepointMetadataRequest sourceVmMetadataRequest = new CreateSavepointMetadataRequest(sourceItem)
                .setJobUuid(job.getUuid())
                .setJobName(job.getName())
                .setUseJobRetention(!job.getScheduleRetention());
        if (jobExecution.getCustomKeepSavepointCount() != null) {
            DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(jobStart, jobExecution.getCustomKeepSavepointType(), jobExecution.getCustomKeepSavepointCount());
            sourceVmMetadataRequest
                    .setExpired(expired)
                    .setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
        }
        return sourceVmMetadataRequest;
    }
}
