/*
 * Holds the settings and live state of one job object run in a single mutable object: the retry
 * limit and interval, a set of boolean options, the step metadata, the thread, and the action,
 * progress listener and run context in effect now. Every setter returns this, so a runner can be
 * configured in one chained expression. The current action, listener and run context are volatile,
 * so a write made on one thread is seen by a later read on another. Timings and results of
 * finished actions are collected as log entries in the order they are reported.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;

import java.util.ArrayList;
import java.util.List;

class JoRunnerInfo {

    /**
     * Final and created with the instance, so every caller of getSleepLock gets the same monitor
     * object to synchronize or wait on.
     */
    private final Object sleepLock = new Object();
    private Thread thread; // current job object thread
    private int maxRetryCount; // max retry count before giving up job object
    private int retryIntervalMinutes; // interval between retries
    private boolean retryCriticalErrors; // flag that represents permission to retry critical errors
    private boolean lockSourceExclusively;
    private boolean skipSwap;
    private boolean skipUnusedBlocks;
    private boolean hasDataCopy;
    private ExecutionStepMetadata stepMetadata; // Metadata used for execution of step
    /**
     * Each of the three volatile fields is published on its own, and nothing here makes a group of
     * them change together.
     */
    private volatile JobObjectAction currentAction; // Action that is currently running
    private volatile ProgressListener currentProgressListener; // Progress listener
    private volatile JobObjectRunContext jobObjectRunContext;
    /**
     * Starts empty and is never cleared here, so a run with no reports yields an empty list rather
     * than null.
     */
    private List<JobObjectProcessingLogEntry> processingLogEntries = new ArrayList<>();

    public JoRunnerInfo() {
    }

    // Report job object statistics
    public void reportProcessingLogEntry(JobObjectProcessingLogEntry statistics) {
        // Entries, including equal ones, are kept in call order.
        processingLogEntries.add(statistics);
    }

    public List<JobObjectProcessingLogEntry> getProcessingLogEntries() {
        // Returns the live list itself, so entries added later show up in a list already returned,
        // and a caller's changes alter this object's log.
        return processingLogEntries;
    }

    public ProgressListener getCurrentProgressListener() {
        return currentProgressListener;
    }

    /**
     * Returns this so the call can be chained with the other setters.
     */
    public JoRunnerInfo setCurrentProgressListener(ProgressListener currentProgressListener) {
        this.currentProgressListener = currentProgressListener;
        return this;
    }

    public JobObjectAction getCurrentAction() {
        return currentAction;
    }

    public JoRunnerInfo setCurrentAction(JobObjectAction currentAction) {
        this.currentAction = currentAction;
        return this;
    }

    public ExecutionStepMetadata getStepMetadata() {
        return stepMetadata;
    }

    public JoRunnerInfo setStepMetadata(ExecutionStepMetadata stepMetadata) {
        this.stepMetadata = stepMetadata;
        return this;
    }

    public Thread getThread() {
        return thread;
    }

    public JoRunnerInfo setThread(Thread thread) {
        this.thread = thread;
        return this;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public JoRunnerInfo setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
        return this;
    }

    public int getRetryIntervalMinutes() {
        return retryIntervalMinutes;
    }

    public JoRunnerInfo setRetryIntervalMinutes(int retryIntervalMinutes) {
        this.retryIntervalMinutes = retryIntervalMinutes;
        return this;
    }

    public boolean isRetryCriticalErrors() {
        return retryCriticalErrors;
    }

    public JoRunnerInfo setRetryCriticalErrors(boolean retryCriticalErrors) {
        this.retryCriticalErrors = retryCriticalErrors;
        return this;
    }

    public boolean isLockSourceExclusively() {
        return lockSourceExclusively;
    }

    public JoRunnerInfo setLockSourceExclusively(boolean lockSourceExclusively) {
        this.lockSourceExclusively = lockSourceExclusively;
        return this;
    }

    public JoRunnerInfo setJobObjectRunContext(JobObjectRunContext jobObjectRunContext) {
        this.jobObjectRunContext = jobObjectRunContext;
        return this;
    }

    public JobObjectRunContext getJobObjectRunContext() {
        return jobObjectRunContext;
    }

    public boolean isSkipSwap() {
        return skipSwap;
    }

    public JoRunnerInfo setSkipSwap(boolean skipSwap) {
        this.skipSwap = skipSwap;
        return this;
    }

    public boolean isSkipUnusedBlocks() {
        return skipUnusedBlocks;
    }

    public JoRunnerInfo setSkipUnusedBlocks(boolean skipUnusedBlocks) {
        this.skipUnusedBlocks = skipUnusedBlocks;
        return this;
    }

    public Object getSleepLock() {
        return sleepLock;
    }

    public boolean isHasDataCopy() {
        return hasDataCopy;
    }

    public JoRunnerInfo setHasDataCopy(boolean hasDataCopy) {
        this.hasDataCopy = hasDataCopy;
        return this;
    }
}
