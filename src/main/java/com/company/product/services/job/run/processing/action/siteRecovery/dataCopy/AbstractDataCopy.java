/*
 * Runs the plugin data copy calls of a site recovery action item and cleans up after them.
 * runDataCopyCall executes one plugin job, turns the plugin result into a data copy response,
 * stores the request, and collects the plugin reason and the volatile objects still active after
 * the call. postRun comes after the calls: it moves the collected reasons into the history kept by
 * the item context, closes the last plugin job and marks the collected volatile objects obsolete.
 * The stored request and the two lists are instance state that these methods share and hand on to
 * one another.
 */
package com.company.product.services.job.run.processing.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.SavepointCorruptionHandlingService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.service.dataCopy.DataCopyProcessingService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the data copy of a site recovery action item: runs one plugin data copy call at a
 * time and keeps its request, so that postRun can close the plugin job and mark the volatile
 * objects left by the calls obsolete.
 */
public abstract class AbstractDataCopy extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun, SupportsPostSiteRecoveryActionItemRun {

    @Autowired
    protected RunAsService runAsService;
    @Autowired
    protected JobOperationUtilityService jobOperationUtilityService;
    @Autowired
    protected DataCopyProcessingService dataCopyProcessingService;
    @Autowired
    protected SavepointCorruptionHandlingService savepointCorruptionHandlingService;
    /**
     * Receives the volatile objects collected from the plugin listeners when postRun marks them
     * obsolete.
     */
    @Autowired
    protected VolatileObjectService volatileObjectService;

    /**
     * The request of the last plugin call that is not closed yet.
     */
    protected RunDataCopyRequest runDataCopyRequest;

    /**
     * Volatile objects still active in a plugin listener after each call. They build up across
     * calls until postRun marks them obsolete and clears the list; if markObsolete fails the list
     * is kept, so a later postRun tries the same objects again.
     */
    private final List<ReportObjectCreatedRequest> nonRemovedVolatileObjects = new ArrayList<>();

    /**
     * Plugin reasons of the calls made since the item context last took them over.
     */
    private final List<ExtendedCallResult.REASON> newPluginReasons = new ArrayList<>();

    /**
     * Closes the last plugin call, then marks the collected volatile objects obsolete even when
     * the close failed.
     */
    @Override
    public RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request) {
        try {
            // Called for its side effect: it moves the reasons of this instance's calls into the
            // item context history, where they outlive this instance. The returned reason is not
            // needed here.
            getLastFailureReason(request.getActionItemContext());
            // Uses the site recovery object's custom state unless a subclass overrides
            // getDataCopySourceObject. A JobRunnerException from the close reaches the catch and
            // fails the item.
            closeLastPluginCall(getDataCopySourceObject(request), request.getActionItemContext());
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t);
        } finally {
            // Runs whether the close succeeded or threw. An empty list skips the call to the
            // volatile object service entirely.
            if (!nonRemovedVolatileObjects.isEmpty()) {
                try {
                    // A new list is passed, so clearing the field on the next line leaves the list
                    // in the request unchanged.
                    volatileObjectService.markObsolete(new MarkObsoleteRequest().setObjects(new ArrayList<>(nonRemovedVolatileObjects)));
                    // Cleared only after markObsolete returned, so a failure leaves the objects
                    // for a later attempt.
                    nonRemovedVolatileObjects.clear();
                } catch (Throwable t) {
                    // A failure here is only logged; the response already chosen in the try or the
                    // catch is still returned.
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * The object whose custom state the plugin job gets when it is closed.
     */
    public SourceObject getDataCopySourceObject(RunSiteRecoveryActionItemRequest request) {
        return request.getSiteRecoveryObject();
    }

    /**
     * Never throws: any throwable becomes a failed response that is not retryable.
     */
    protected RunDataCopyResponse runDataCopyCall(final RunDataCopyRequest request) {
        // Declared outside the try so that the finally can read the listener even when the call
        // throws.
        JobVolatileObjectListener volatileListener = null;
        try {
            ExecuteJobRequest pluginRequest = request.getPluginRequest();
            alerter.l7info("services.jobrunner.jo.action.vm.processing.call.start", pluginRequest.getJob().toString());
            // Start time in milliseconds; the measured duration spans the execute call and nothing
            // before it.
            final long start = DatetimeUtils.getCurrentDatetime().getMillis();

            // Stored before the call, so that postRun can close the plugin job when it throws.
            runDataCopyRequest = request;
            volatileListener = pluginRequest.getJobVolatileObjectListener();
            // Blocks until the plugin returns. A throw goes to the catch, which fails without
            // retry.
            final ExtendedCallResult pluginResponse = request.getPluginJobService().execute(pluginRequest);
            final long durationMs = DatetimeUtils.getCurrentDatetime().getMillis() - start;

            RunDataCopyResponse response;
            // A null plugin result is treated as a failure that may be retried.
            if (pluginResponse == null) {
                response = RunDataCopyResponse.failed(true).setReason(Lang.get("services.jobrunner.jo.action.vm.processing.call.failed.empty"));
            } else {
                ExtendedCallResult.ReasonInfo reasonInfo = pluginResponse.getReasonInfo();
                switch (pluginResponse.getResult()) {
                    case OK:
                        response = RunDataCopyResponse.succeeded();
                        break;
                    case FAILED:
                        // The reason text is the plugin reason's name when a reason other than
                        // NONE is set, else the exception's description, else an empty string. For
                        // example, FAILED with reason NONE and no exception gives a failure with
                        // reason "" and the plugin's retry flag.
                        response = RunDataCopyResponse.failed(pluginResponse.canRetry())
                                .setReason(reasonInfo.getReason() != null && reasonInfo.getReason() != ExtendedCallResult.REASON.NONE
                                        ? reasonInfo.getReason().name()
                                        : reasonInfo.getException() == null ? "" : Utils.getDescription(reasonInfo.getException()));
                        break;
                    case STOPPED:
                        response = RunDataCopyResponse.stopped(pluginResponse.canRetry());
                        break;
                    default:
                        // Thrown inside the try, so the catch turns it into a failure that cannot
                        // be retried.
                        throw new FeatureNotSupportedException("plugin response type is not supported");
                }
                // Set for every result, OK included, so the caller and the history both see the
                // plugin reason.
                response.setPluginReason(reasonInfo.getReason());
            }
            // A missing reason is recorded as NONE, so every call that reached a response adds
            // exactly one entry. Calls that threw add none.
            newPluginReasons.add(response.getPluginReason() == null ? ExtendedCallResult.REASON.NONE : response.getPluginReason());
            // Attaches the last progress report of the plugin job's progress listener and the
            // measured duration.
            return response
                    .setLastPluginJobState(pluginRequest.getJobProgressListener().getLastReport())
                    .setDurationMs(durationMs);
        } catch (Throwable t) {
            alerter.error(t);
            // Any throwable gives a failure that cannot be retried. This path adds no entry to the
            // reason list.
            return RunDataCopyResponse.failed(false).setReason(t);
        } finally {
            // Runs on success and on failure. Only listeners of this base type expose their active
            // objects; other listeners contribute nothing.
            if (volatileListener instanceof AbstractJobVolatileObjectListener) {
                nonRemovedVolatileObjects.addAll(((AbstractJobVolatileObjectListener) volatileListener).getActiveObjects());
            }
        }
    }

    /**
     * The reason of the item's last plugin call, NONE when there was none. The reasons of this
     * instance's calls are first added to the history the item context keeps across retries.
     */
    protected ExtendedCallResult.REASON getLastFailureReason(RunSiteRecoveryActionItemContext actionItemContext) {
        // Created and added to the context on first use, so later calls and later instances all
        // share one history.
        DataCopyExternalState state = actionItemContext.getActionState(DataCopyExternalState.class);
        if (state == null) {
            actionItemContext.addActionState(state = new DataCopyExternalState());
        }
        List<ExtendedCallResult.REASON> history = state.getPluginFailureReasonHistory();
        // Draining the list means a reason is never added twice when this method runs more than
        // once.
        history.addAll(newPluginReasons);
        newPluginReasons.clear();
        // Example: history [NONE] plus new reasons [A] gives [NONE, A] and returns A. An empty
        // history returns NONE.
        return history.isEmpty() ? ExtendedCallResult.REASON.NONE : history.get(history.size() - 1);
    }

    /**
     * Null when no call is pending, or when the last one was already closed.
     */
    protected Job getLastPluginJob() {
        return runDataCopyRequest == null || runDataCopyRequest.getPluginRequest() == null ? null : runDataCopyRequest.getPluginRequest().getJob();
    }

    /**
     * Does nothing when there is nothing to close; the stored request is cleared only after the
     * close succeeded. Any throwable is wrapped in JobRunnerException.
     */
    protected void closeLastPluginCall(SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException {
        // Either nothing was run, or the last call was already closed.
        if (runDataCopyRequest == null) {
            return;
        }
        try {
            JobService pluginJobService = runDataCopyRequest.getPluginJobService();
            ExecuteJobRequest pluginRequest = runDataCopyRequest.getPluginRequest();
            Job pluginJob = pluginRequest.getJob();
            // Only stateful plugin jobs receive the custom state, which is read from the
            // reattached source object.
            if (pluginJob instanceof StatefulJob) {
                SourceObject attached = gr.reattach(sourceObject);
                ((StatefulJob) pluginJob).setCustomState(attached.getCustomState());
            }
            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing", pluginJob.toString());
            // The close reuses the listeners of the execute request, so the plugin reports the
            // close through the same listeners as the run.
            pluginJobService.close(new CloseJobRequest()
                    .setJob(pluginJob)
                    .setCustomStateListener(pluginRequest.getCustomStateListener())
                    .setStopListener(pluginRequest.getJobStopListener())
                    .setJobVolatileObjectListener(pluginRequest.getJobVolatileObjectListener())
                    .setJobEventListener(pluginRequest.getJobEventListener()));
            runDataCopyRequest = null;
            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing.done");
        } catch (Throwable t) {
            // Every throwable, runtime errors included, leaves as the checked JobRunnerException
            // declared by this method.
            throw new JobRunnerException(t);
        }
    }

    /**
     * FAILED and STOPPED keep the retry flag of the data copy response.
     */
    protected RunSiteRecoveryActionItemResponse createResponse(RunDataCopyResponse original) {
        switch (original.getResult()) {
            case OK:
                return RunSiteRecoveryActionItemResponse.succeeded();
            case FAILED:
                return RunSiteRecoveryActionItemResponse.failed(original.getReason()).setCanRetry(original.getRetry());
            // Both skip kinds become an item skip that carries the data copy reason. OK drops any
            // reason.
            case SKIPPED:
            case SKIP_RUN:
                return RunSiteRecoveryActionItemResponse.skipped(original.getReason());
            case STOPPED:
                return RunSiteRecoveryActionItemResponse.stopped().setCanRetry(original.getRetry());
            default:
                // Any other result type throws instead of returning, so callers see it as an
                // exception.
                throw new FeatureNotSupportedException("unsupported response type: " + original.getResult());
        }
    }
}
