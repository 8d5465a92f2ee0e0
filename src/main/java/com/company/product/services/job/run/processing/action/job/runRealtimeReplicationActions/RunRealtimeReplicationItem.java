/*
 * Holds the per-object data handed to one realtime replication runner thread: the current
 * replication phase, the step metadata and run contexts, the shared runner thread manager, the job
 * and job object requests and an optional reason. Each setter returns the item itself so it can be
 * built in one chain, as the job action does before starting a runner.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.utils.RunnerThreadManager;

public class RunRealtimeReplicationItem {

    /**
     * STATE is used to define which phase of creating replica is running at the moment
     */
    public enum STATE {
        /**
         * Start phase of a fresh run; a resumed run starts instead at REAL_TIME_REPLICATION or
         * FAILED depending on the result of the session status check.
         */
        CHECK_REPLICA,
        INITIAL_PHASE,
        SYNC_PHASE,
        REAL_TIME_REPLICATION,
        STOP_DATA_CAPTURE,
        FAILED,
        FINISH;
    }

    /**
     * Enum describing the result of action
     */
    public enum ACTION_RESULT {
        /**
         * Outcomes an action can end with; a stop is kept separate from a failure.
         */
        SUCCEEDED, FAILED, STOPPED;
    }

    /**
     * The job action sets this, like the other fields it fills, before starting the runner thread,
     * so the thread sees these initial values.
     */
    private STATE state;
    private ExecutionStepMetadata executionStepMetadata;
    private JobObjectRunContext jobObjectRunContext;
    /**
     * The same manager instance the job action uses to count and wait for its runners.
     */
    private RunnerThreadManager runnerThreadManager;
    private RunJobActionRequest runJobActionRequest;
    /**
     * The job action does not set this when it builds the item, so it stays null until set
     * elsewhere.
     */
    private String reason;
    private RunJobObjectActionRequest runJobObjectActionRequest;
    /**
     * Also not set by the job action when it builds the item, so it is null until something else
     * assigns it.
     */
    private JobObjectRunStrategy jobObjectRunStrategy;

    public STATE getState() {
        return state;
    }

    public RunRealtimeReplicationItem setState(STATE state) {
        this.state = state;
        return this;
    }

    public ExecutionStepMetadata getExecutionStepMetadata() {
        return executionStepMetadata;
    }

    public RunRealtimeReplicationItem setExecutionStepMetadata(ExecutionStepMetadata executionStepMetadata) {
        this.executionStepMetadata = executionStepMetadata;
        return this;
    }

    public JobObjectRunContext getJobObjectRunContext() {
        return jobObjectRunContext;
    }

    public RunRealtimeReplicationItem setJobObjectRunContext(JobObjectRunContext jobObjectRunContext) {
        this.jobObjectRunContext = jobObjectRunContext;
        return this;
    }

    public RunnerThreadManager getRunnerThreadManager() {
        return runnerThreadManager;
    }

    public RunRealtimeReplicationItem setRunnerThreadManager(RunnerThreadManager runnerThreadManager) {
        this.runnerThreadManager = runnerThreadManager;
        return this;
    }

    public RunJobActionRequest getRunJobActionRequest() {
        return runJobActionRequest;
    }

    public RunRealtimeReplicationItem setRunJobActionRequest(RunJobActionRequest runJobActionRequest) {
        this.runJobActionRequest = runJobActionRequest;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public RunRealtimeReplicationItem setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public RunJobObjectActionRequest getRunJobObjectActionRequest() {
        return runJobObjectActionRequest;
    }

    public RunRealtimeReplicationItem setRunJobObjectActionRequest(RunJobObjectActionRequest runJobObjectActionRequest) {
        this.runJobObjectActionRequest = runJobObjectActionRequest;
        return this;
    }

    public JobObjectRunStrategy getJobObjectRunStrategy() {
        return jobObjectRunStrategy;
    }

    public RunRealtimeReplicationItem setJobObjectRunStrategy(JobObjectRunStrategy jobObjectRunStrategy) {
        this.jobObjectRunStrategy = jobObjectRunStrategy;
        return this;
    }

    /**
     * Check if this JobItem is currently in failed state
     */
    public Boolean isFailed() {
        // Never returns null; it is true only for STATE.FAILED, so FINISH and every other phase
        // count as not failed.
        return ((this.state == STATE.FAILED));
    }
}
