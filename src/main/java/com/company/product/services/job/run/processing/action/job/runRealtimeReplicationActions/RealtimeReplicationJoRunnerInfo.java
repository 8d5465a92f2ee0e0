/*
 * Holds per-run state for a realtime replication job: the worker thread, the exclusive source lock
 * flag, step metadata, the current progress listener, the run context and a lock object. Setters
 * return the instance so several values can be set in one chained call.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.JobObjectProcessingLogEntry;

import java.util.ArrayList;
import java.util.List;

class RealtimeReplicationJoRunnerInfo {
    /**
     * Final and created once per instance, so every caller that synchronizes on it shares the same
     * monitor.
     */
    private final Object sleepLock = new Object();
    private Thread thread;
    private boolean lockSourceExclusively;
    private ExecutionStepMetadata stepMetadata;
    /**
     * Volatile so a listener swapped by one thread is seen by other threads reading it without
     * locking.
     */
    private volatile ProgressListener currentProgressListener;
    /**
     * Volatile like the listener, so a context set on one thread is seen by threads reading it
     * later.
     */
    private volatile JobObjectRunContext jobObjectRunContext;
    private List<JobObjectProcessingLogEntry> processingLogEntries = new ArrayList<>();


    public RealtimeReplicationJoRunnerInfo() {
    }

    public ProgressListener getCurrentProgressListener() {
        return currentProgressListener;
    }

    /**
     * Returns this so calls can be chained, as every setter in this class does.
     */
    public RealtimeReplicationJoRunnerInfo setCurrentProgressListener(ProgressListener currentProgressListener) {
        this.currentProgressListener = currentProgressListener;
        return this;
    }

    public ExecutionStepMetadata getStepMetadata() {
        return stepMetadata;
    }

    public RealtimeReplicationJoRunnerInfo setStepMetadata(ExecutionStepMetadata stepMetadata) {
        this.stepMetadata = stepMetadata;
        return this;
    }

    public Thread getThread() {
        return thread;
    }

    public RealtimeReplicationJoRunnerInfo setThread(Thread thread) {
        this.thread = thread;
        return this;
    }

    public boolean isLockSourceExclusively() {
        return lockSourceExclusively;
    }

    public RealtimeReplicationJoRunnerInfo setLockSourceExclusively(boolean lockSourceExclusively) {
        this.lockSourceExclusively = lockSourceExclusively;
        return this;
    }

    public RealtimeReplicationJoRunnerInfo setJobObjectRunContext(JobObjectRunContext jobObjectRunContext) {
        this.jobObjectRunContext = jobObjectRunContext;
        return this;
    }

    public JobObjectRunContext getJobObjectRunContext() {
        return jobObjectRunContext;
    }

    /**
     * Hands out the one shared monitor rather than a new object, so any waits and notifies on it
     * meet on the same lock.
     */
    public Object getSleepLock() {
        return sleepLock;
    }
}
