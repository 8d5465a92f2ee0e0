/*
 * Runs a composite site recovery action by delegating to a strategy chosen by action type. It
 * loads the source objects, gets main and post actions from the strategy, resolves a replication
 * job object for each source object and fills the shared action run context. Main actions then run
 * in order until one is stopped or fails. Main actions that succeeded and support cleanup are
 * cleaned up in reverse order, and post actions run next. The last main response decides whether
 * the result is failed, stopped or succeeded. Any exception along the way turns into a failed
 * result.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance.
 */
@Component
@Scope("prototype")
public class RunSiteRecoveryAction extends AbstractRunSiteRecoveryAction {

    @Autowired
    private JobRunnerService jobRunnerService;
    @Autowired
    private JobService jobService;
    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        try {
            SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
            List<? extends SourceObject> actionObjects = siteRecoveryActionService.getActionObjects(action);

            // no action objects
            if (actionObjects.isEmpty()) {
                // The action succeeds without asking the strategy for any actions.
                notifyNoSourceObjects(request.getJobRunContext().getJob(), action);
                return handleSucceededAction(request);
            }

            // get strategy
            SiteRecoveryActionRunStrategy actionRunStrategy = jobRunnerService.getSiteRecoveryActionRunStrategy(action.getType());
            // run actions
            GetSiteRecoveryActionActionsResponse siteRecoveryActionResponse = actionRunStrategy.getActions(request.getJobRunContext());
            List<? extends SupportsMainSiteRecoveryActionRun> mainRunActions = siteRecoveryActionResponse.getMainRunActions();

            List<? extends SupportsPostSiteRecoveryActionRun> postRunActions = siteRecoveryActionResponse.getPostRunActions();

            // Holds only main actions whose own response succeeded and that support cleanup. The
            // capacity of 5 is just an initial size.
            List<SupportsCleanupSiteRecoveryActionRun> successfullyRunActionsThatNeedCleanup = new ArrayList<>(5);

            // Source objects with no replication job are skipped, so this list may be shorter than
            // actionObjects. The context below is filled before any main action runs, so every
            // main, cleanup and post action sees it through request.
            List<JobObject> replicationJobObjects = getReplicationJobObjects(actionObjects);

            // prepare request
            request.getActionRunContext()
                    .setActionObjects((List) actionObjects)
                    .setReplicationJobObjects(replicationJobObjects)
                    .setActivity(action.getActivity())
                    .setAction(action);

            // Stays null only if mainRunActions is empty. isActionFailed then treats the run as
            // failed with the no-response message.
            RunSiteRecoveryActionResponse response = null;
            for (SupportsMainSiteRecoveryActionRun mainAction : mainRunActions) {
                response = mainAction.run(request);
                // Cleanup is registered before the break check. For example, with A succeeded and
                // B failed, A is cleaned up and anything after B never runs.
                if (response.isSucceeded() && mainAction instanceof SupportsCleanupSiteRecoveryActionRun) {
                    successfullyRunActionsThatNeedCleanup.add((SupportsCleanupSiteRecoveryActionRun) mainAction);
                }
                if (response.isStopped() || response.isFailed()) {
                    break;
                }
            }

            // execute cleanup actions
            for (int i = successfullyRunActionsThatNeedCleanup.size() - 1; i >= 0; i--) {
                // The loop runs backwards, so the last successful action is cleaned first. For
                // example, if A and then C succeeded, C is cleaned before A.
                SupportsCleanupSiteRecoveryActionRun cleanupAction = successfullyRunActionsThatNeedCleanup.get(i);

                DateTime start = DatetimeUtils.getCurrentDatetime();
                String targetName = CommonUtils.resolveClass(cleanupAction).getSimpleName();
                alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.cleanup", targetName);

                // The cleanup result is only logged and never changes the returned outcome. An
                // exception thrown here goes to the outer catch instead.
                RunSiteRecoveryActionResponse responseCleanup = cleanupAction.runCleanupAfterMainRun(request);

                DateTime end = DatetimeUtils.getCurrentDatetime();
                // Counts whole seconds only. For example, 2.9 seconds between start and end logs
                // as 2.
                int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
                alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.cleanup.done",
                        targetName,
                        secondsSpent,
                        responseCleanup.getResult(),
                        responseCleanup.getReason() == null ? "" : Lang.get("common.reason", responseCleanup.getReason()));
            }

            // Post actions run whatever the main responses were, unless an exception was thrown
            // earlier.
            for (SupportsPostSiteRecoveryActionRun postAction : postRunActions) {
                postAction.postRun(request);
            }

            // Checked before the stopped test, so a null response is handled here and
            // response.isStopped() below never sees null.
            if (isActionFailed(response)) {
                return handleFailedAction(request, response == null ?
                        Lang.get("services.jobrunner.job.action.site.recovery.action.failed.no.response") :
                        response.getReason());
            }

            if (response.isStopped()) {
                return handleStoppedAction(request);
            }
        } catch (Exception e) {
            alerter.error(e);
            return handleFailedAction(request, e);
        }

        return handleSucceededAction(request);
    }

    /**
     * Finds replication jobs whose target vid equals this object's source vid and uses the first
     * one found. It returns null when there is no match or on any error, which is logged.
     */
    private JobObject getParentJobObject(SourceObject actionObject) {
        try {
            // Get all replica Jobs which has this target vid
            List<Job> sourceJobs = jobService.collectJobsByTargetVidList(new String[]{actionObject.getSourceVid()},
                                                                         Job.TYPE.REPLICATION);

            if (sourceJobs.size() <= 0) {
                return null;
            }
            // take the first one
            Job job = sourceJobs.get(0);
            // Any further matching replication jobs are ignored.
            return jobService.getJobObjectFromTargetVid(job, actionObject.getSourceVid());
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Result order follows actionObjects, with null lookups left out. An unexpected error keeps
     * whatever was collected so far.
     */
    private List<JobObject> getReplicationJobObjects(List<? extends SourceObject> actionObjects) {
        List<JobObject> jobObjects = new ArrayList<>();
        try {
            for (SourceObject actionObject : actionObjects) {
                JobObject jobObject = getParentJobObject(actionObject);
                if (jobObject != null) {
                    jobObjects.add(jobObject);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        return jobObjects;
    }

    /**
     * No response at all counts as a failure, the same as a failed response.
     */
    private boolean isActionFailed(RunSiteRecoveryActionResponse response) {
        return response == null || response.isFailed();
    }
}
