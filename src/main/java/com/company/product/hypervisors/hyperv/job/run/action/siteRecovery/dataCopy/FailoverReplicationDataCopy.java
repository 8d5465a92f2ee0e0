/*
 * Runs the replication data-copy step that precedes a Hyper-V failover, as one site-recovery
 * action item. run skips a backup-sourced replication whose temporary savepoints are already
 * recorded. Otherwise runInternal builds a plugin request through createDataCopyRequest and
 * executes it. runInternal repeats the call once when savepoint corruption or an invalid disk
 * mapping is detected, and blocks retries on a differential error. After a successful or stopped
 * copy, the target is analysed and the replication savepoint is updated. The savepoint uuids and
 * target VM id are stored on the action item context and the site-recovery object. runCount
 * carries the attempt count into disk-count selection on later runs.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each container lookup its own instance, so runCount counts attempts for
 * this instance only.
 */
@Component("SiteRecoveryHypervFailoverReplicationDataCopy")
@Scope("prototype")
public class FailoverReplicationDataCopy extends AbstractDataCopyHyperv
{

    @Autowired
    private HypervReplicationService replicationService;

    /**
     * Incremented after every run, whatever the outcome, and fed into determineProcessedDiskCount.
     * The first run sees 0, a retry on the same instance sees 1.
     */
    private int runCount = 0;

    @Override
    public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request)
    {
        RunDataCopyResponse runDataCopyResponse;

        try
        {
            final JobRunContext context = request.getJobRunContext();
            final RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();
            // Taken fresh here and passed both to the plugin request and to analyzeTargetObject,
            // so both use the same timestamp.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();


            // For a backup source, a non-null uuid list means an earlier run already replicated
            // and stored savepoints. This run clears the list and returns skipped, so a following
            // run with the list now null replicates again.
            if (InventoryTypeService.isBackup(replicationSourceObject.getSourceVid()) && actionItemContext.getTemporarySavePointUuids() != null)
            {
                actionItemContext.setTemporarySavePointUuids(null);
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            // run
            runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime, request.isTestMode(), request.getActionItemContext().getProgressListener(),
                    request);
            // The response is derived from whichever plugin call runInternal ended with, possibly
            // the repeated one.
            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
            if (response.isSucceeded() || response.isStopped())
            {
                // Analysis runs on success or stop only. The returned uuids are the savepoints
                // from the temporary replica, and null means nothing is stored.
                String[] savepointUuidList =
                        replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, replicationSourceObject,
                                actionItemContext.getSrcInfo(), response.isStopped());
                // The replication savepoint is updated whenever analysis ran, whether or not uuids
                // came back.
                replicationService.updateLastBackupReplicationSavepoint(replicationSourceObject);

                // store uuids of savepoints from the temporary replica in the action item context
                if (savepointUuidList != null)
                {

                    // Both objects are reattached before being changed, so the update to the
                    // site-recovery object is written through gr.save.
                    replicationSourceObject = gr.reattach(replicationSourceObject);
                    SourceObject actionSourceObject = gr.reattach(request.getSiteRecoveryObject());
                    // also store target vm id
                    actionSourceObject.setTargetVid(replicationSourceObject.getTargetVid());
                    gr.save(actionSourceObject);
                    // Only the first non-null list is kept; a later successful run does not
                    // overwrite uuids already in the context.
                    if (actionItemContext.getTemporarySavePointUuids() == null)
                    {
                        actionItemContext.setTemporarySavePointUuids(savepointUuidList);
                    }
                }

            }
            return response;
        }
        catch (Throwable t)
        {
            // Any throwable, including errors from runInternal or the closure, is reported and
            // returned as a retryable failure. runCount is still incremented by the finally block.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
        finally
        {
            // In finally, so failed, skipped and successful runs all advance the count.
            runCount++;
        }
    }

    @Override
    public int getRunWeight()
    {
        return 100;
    }

    @Override
    public int getPostRunWeight()
    {
        return 2;
    }


    /**
     * At most two plugin calls are made. The second is built with a fresh request, so it reflects
     * the failure reason and state left by the first.
     */
    private RunDataCopyResponse runInternal(final JobRunContext context, final RunSiteRecoveryActionItemContext actionItemContext, final DateTime executionStartTime,
            boolean isTestMode, ProgressListener progressListener, final RunSiteRecoveryActionItemRequest request) throws Exception
    {
        // The last failure reason from the context decides, inside createDataCopyRequest, whether
        // disk-count selection treats the previous attempt as a transporter error.
        RunDataCopyRequest request_ = createDataCopyRequest(actionItemContext, context, executionStartTime, getLastFailureReason(actionItemContext), isTestMode,
                progressListener, request);

        RunDataCopyResponse response = runDataCopyCall(request_);
        // On a differential error, retries are prohibited and the first response is returned
        // unchanged, with no second attempt.
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR))
        {
            prohibitRetryOnDifferentialError(actionItemContext, response);
        }
        else
        {
            SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();

            // run once more on detected savepoint corruption or invalid disk mapping
            if (savepointCorruptionHandlingService.detectVm(actionItemContext.getReplicationJobObject(), response)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener()))
            {
                // The request is rebuilt rather than reused, so the failure reason is re-read and
                // the closure runs again against the current stored objects.
                request_ = createDataCopyRequest(actionItemContext, context, executionStartTime, getLastFailureReason(actionItemContext), isTestMode, progressListener,
                        request);

                // The repeated call's response replaces the first one, even if it also reports
                // corruption; no third call follows.
                response = runDataCopyCall(request_);
            }
        }

        return response;
    }


    /**
     * The builder reads the transporter selection and the differential mode from the action item
     * context's state. Both must already be present: a missing one throws a NullPointerException
     * when dereferenced below.
     */
    private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemContext, final JobRunContext context,
            final DateTime executionStartTime, final ExtendedCallResult.REASON lastPluginFailureReason, final boolean isTestMode, final ProgressListener progressListener,
            final RunSiteRecoveryActionItemRequest request) throws Exception
    {

        final HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse = actionItemContext.getActionState(SelectAndLockTransportersResponse.class);
        final GetDifferentialModeResponse differentialModeResponse = actionItemContext.getActionState(GetDifferentialModeResponse.class);
        final SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

        // The disk count depends on whether the previous attempt failed with a generic transporter
        // error, on the load allocated to the selected transporters and on how many runs this
        // instance has done.
        int disksToProcess =
                dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                        detectionResponse.getAllocatedLoad(), runCount);

        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure()
        {

            @Override
            public <T> T execute() throws Exception
            {
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                JobObject replicationJobObject = gr.reattach(actionItemContext.getReplicationJobObject());
                SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
                // The isolated network identifier is copied from the site-recovery object onto the
                // replication job object and saved before the plugin call is prepared.
                replicationJobObject.setIsolatedNetworkIdentifier(actionObject.getIsolatedNetworkIdentifier());
                gr.save(replicationJobObject);

                Job replicationJob = replicationJobObject.getJob();
                JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
                JobOptions jobOptions = replicationJob.getJobOptions();
                Identifiable sourceItem = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());

                String targetName = jobOperationUtilityService.createTargetObjectName(replicationJob.getType(), jobOptions.getNamingType(), sourceItem.getName(),
                        replicationJobObject.getTargetName());

                SiteRecoveryActionItemProgressListener processListener =
                        new SiteRecoveryActionItemProgressListener(alerter, runAsService, sourceItem.getName(), targetName, accountInfo, progressListener);
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, replicationJobObject, accountInfo);

                final SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(context);

                // Quiescing is set up only when an agent holder is in the context. Otherwise null
                // is passed as the quiescing service, so no quiescing is configured for the call.
                boolean agentInstalled = actionItemContext.hasActionState(AgentHolder.class);
                if (agentInstalled)
                {
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl) quiescingService).init(actionItemContext);
                }

                // A VM source takes the live replication path. Any other source is cast to
                // BackupObject and replicated from backup, without app-aware settings or test
                // mode.
                if (sourceItem instanceof VirtualMachine)
                {
                    final JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
                    // App-aware processing needs both a mode other than NONE and the object's own
                    // flag. For example, VSS_IGNORE_ERRORS with the flag set gives useAppAware
                    // true and appAwareIgnoreErrors true. Mode NONE gives false for both, whatever
                    // the flag.
                    final boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && replicationJobObject.getAppAwareEnabled();
                    final boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

                    return (T) replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime, replicationJob, jobExecution, jobOptions,
                            replicationJobObject, (VirtualMachine) sourceItem, targetName, detectionResponse.getSourceTransporter(),
                            detectionResponse.getTargetTransporter(), disksToProcess, isTestMode, actionItemContext.isSkipSwap(), false,
                            differentialModeResponse.getDifferentialTrackingMode(), differentialModeResponse.getDifferentialTrackingFallbackAction(),
                            differentialModeResponse.isResetHypervisorBeforeRun(), processListener, customStateListener, stopListener, null,
                            agentInstalled ? quiescingService : null, useAppAware, appAwareIgnoreErrors);

                }
                else
                {
                    return (T) replicationService.prepareReplicationFromBackupPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime, replicationJob, jobExecution,
                            replicationJobObject, (BackupObject) sourceItem, targetName, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                            disksToProcess, processListener, customStateListener, stopListener, null);

                }
            }

        });

        // The JobService was chosen by the source's hypervisor type before the closure ran.
        RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService);
        return runDataCopyRequest;
    }

    @Override
    protected void closeLastPluginCall(final SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException
    {
        // The target from the source object is applied to the last plugin job before the
        // superclass close step runs.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);

        super.closeLastPluginCall(sourceObject, actionItemContext);
    }

    /**
     * The data copy is tied to the replication job object, not to the site-recovery object carried
     * by the request.
     */
    @Override
    public SourceObject getDataCopySourceObject(final RunSiteRecoveryActionItemRequest request)
    {
        return request.getActionItemContext().getReplicationJobObject();
    }


}
