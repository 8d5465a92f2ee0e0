/*
 * Runs one phase of replicating a job object. It fetches the run-type actions that the job's
 * object strategy gives for the source object and runs their main steps in order against one
 * request. The ReplicationRequest itself is stored as action state in the object context, and the
 * target transporter, if an action stored one, is returned with the result. Actions that succeeded
 * and support cleanup accumulate on the instance across run calls until cleanup runs them with the
 * latest request.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobObjectStopListenerImpl;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Replicates a realtime replication object once, through the main actions of the job object
 * strategy registered for the job. The initial phase creates or updates the replica; the sync
 * phase runs the same actions again with the sync flag, which the actions read from the context.
 * Actions that need cleanup are cleaned up when the runner calls cleanup.
 */
@Component("ReplicationAction")
@Scope("prototype")
public class ReplicationAction {

    @Autowired
    private JobRunnerService jobRunnerService;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Holds one entry per successful main step of a cleanup-capable action, in order of execution,
     * across all run calls since the last cleanup.
     */
    private final List<SupportsCleanupJoRun> actionsToCleanup = new ArrayList<>();
    /**
     * The request of the latest run call. Cleanup passes it to every recorded action, including
     * those from earlier calls.
     */
    private RunJobObjectActionRequest lastRequest;

    public ReplicationResponse run(ReplicationRequest request) {
        RunJobObjectActionRequest actionRequest = request.getRunJobObjectActionRequest();
        lastRequest = actionRequest;
        JobObjectRunContext context = actionRequest.getContext();
        // Stores the request, with its sync flag, as action state that the actions can look up by
        // type, as is done for the transporter response below.
        context.addActionState(request);
        try {
            Job job = context.getJob();
            JobObjectRunStrategy strategy = jobRunnerService.getJobObjectRunStrategy(job.getType(), job.getHvType());
            GetJobObjectActionsResponse actions = strategy.getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE.RUN,
                    context.getSourceObject(), context.getParentContext());

            RunJobObjectActionResponse response = RunJobObjectActionResponse.succeeded();
            for (SupportsMainJoRun action : actions.getMainRunActions()) {
                // Stop is checked before each action, so an action already started is not broken
                // off here. The stop listener lets a JobObjectAction notice the stop itself.
                if (context.isStopped()) {
                    response = RunJobObjectActionResponse.stopped();
                    break;
                }
                if (action instanceof JobObjectAction) {
                    ((JobObjectAction) action).setStopListener(new JobObjectStopListenerImpl(context));
                }
                response = action.run(actionRequest);
                JobObjectRunStrategy.ACTION_RESULT result = response.getResult();
                // Only an OK result is recorded for cleanup, so a skipped action is never cleaned
                // up.
                if (result == JobObjectRunStrategy.ACTION_RESULT.OK && action instanceof SupportsCleanupJoRun) {
                    actionsToCleanup.add((SupportsCleanupJoRun) action);
                }
                // Any result other than OK or SKIPPED ends the loop and becomes the phase's
                // result. A SKIPPED result lets the next action run.
                if (result != JobObjectRunStrategy.ACTION_RESULT.OK && result != JobObjectRunStrategy.ACTION_RESULT.SKIPPED) {
                    break;
                }
            }
            // Only the last response is kept, so a phase whose final action skipped reports
            // success, and with no actions at all the initial success stands. Example: if A
            // returns OK and B returns SKIPPED, the result is succeeded; if B's result is neither
            // OK nor SKIPPED, it is returned as is.
            if (response.getResult() == JobObjectRunStrategy.ACTION_RESULT.SKIPPED) {
                response = RunJobObjectActionResponse.succeeded();
            }

            // This is null when no action stored a transporter selection, and the response then
            // carries no target transporter.
            SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
            return new ReplicationResponse(response, transporters == null ? null : transporters.getTargetTransporter());
        } catch (Throwable t) {
            // Actions recorded before the throwable stay in the list, so cleanup still reaches
            // them.
            alerter.error(t);
            return new ReplicationResponse(RunJobObjectActionResponse.failed(t), null);
        }
    }

    /**
     * Cleans up the actions of both phases, the latest first. A failing cleanup does not keep the
     * others from running.
     */
    public void cleanup() {
        // The list is cleared only after the loop, so a second call does nothing. The list is
        // filled only in run, which sets lastRequest first, so it is empty whenever lastRequest is
        // still null.
        for (int i = actionsToCleanup.size() - 1; i >= 0; i--) {
            try {
                actionsToCleanup.get(i).runCleanupAfterMainRun(lastRequest);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        actionsToCleanup.clear();
    }

    /**
     * Carries the job object request and the phase flag, and cannot change once built.
     */
    public static class ReplicationRequest {
        private final RunJobObjectActionRequest runJobObjectActionRequest;
        private final boolean syncPhase;

        public ReplicationRequest(RunJobObjectActionRequest runJobObjectActionRequest, boolean syncPhase) {
            this.runJobObjectActionRequest = runJobObjectActionRequest;
            this.syncPhase = syncPhase;
        }

        public RunJobObjectActionRequest getRunJobObjectActionRequest() {
            return runJobObjectActionRequest;
        }

        public boolean isSyncPhase() {
            return syncPhase;
        }
    }

    /**
     * Pairs the phase result with the target transporter, which is null on failure or when none
     * was selected.
     */
    public static class ReplicationResponse {
        private final RunJobObjectActionResponse runJobObjectActionResponse;
        private final TransporterHost targetTransporter;

        public ReplicationResponse(RunJobObjectActionResponse runJobObjectActionResponse, TransporterHost targetTransporter) {
            this.runJobObjectActionResponse = runJobObjectActionResponse;
            this.targetTransporter = targetTransporter;
        }

        public RunJobObjectActionResponse getRunJobObjectActionResponse() {
            return runJobObjectActionResponse;
        }

        public TransporterHost getTargetTransporter() {
            return targetTransporter;
        }
    }
}
