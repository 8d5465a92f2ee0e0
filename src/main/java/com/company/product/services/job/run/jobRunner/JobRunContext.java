/*
 * Holds the run-wide state of one job execution: inputs fixed at construction (job, execution id,
 * schedule, deadline, accounts, alerter and retention overrides copied from the execution), the
 * run statistics, post-run actions and mutable control state. Stopping works at two levels, a
 * job-wide flag with a reason and a set of individual source vids, and
 * JobObjectRunContext.isStopped consults both. The vid sets are synchronized sets, also locked
 * explicitly around each use, and the stop flag, reason and current action are volatile; action
 * states and the substitute map are plain HashMaps. Actions store shared state here keyed by the
 * state object's class.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.util.logging.Alerter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class JobRunContext {

    /**
     * Null means the run has no end time; see isScheduleEndTimeInLimits.
     */
    private final DateTime deadline;
    private final JobScheduleProperties jobSchedule;
    private final boolean scheduled;
    private final BasicAccountInfo accountInfo;
    private final BasicAccountInfo initiatedByInfo;
    private final Job job;
    /**
     * Only the execution's id is kept, not the JobExecution itself.
     */
    private final Long jobExecutionId;
    private final Alerter alerter;

    /**
     * Global states for the action executions
     */
    private Map<Class, Object> actionStates = new HashMap<>(5);

    /**
     * The action that is currently executed
     */
    private volatile JobAction currentAction;
    /**
     * Whether the job is stopped
     */
    private volatile boolean isStopped;
    /**
     * The reason for stopping the job
     */
    private volatile JobRunTask.STOP_REASON stopReason;
    /**
     * Set of source vids that are to be stopped
     */
    private final Set<String> stoppedSourceVids;
    /**
     * Map of a replacement source vid to the initial source vid
     */
    private Map<String, String> newSourceVidToInitialSourceVidMapping = new HashMap<>();
    /**
     * Set of source vids that failed initially
     */
    private final Set<String> initiallyFailedSourceVids;

    /**
     * The statistics for the current run
     */
    private JobRunStatistics jobRunStatistics;

    /**
     * Actions that need to be executed once the job run is complete
     */
    private PostRunActions postRunActions;

    /**
     * Null until setSiteRecoveryTestCleanupInfo is called.
     */
    private SiteRecoveryTestCleanupInfo siteRecoveryTestCleanupInfo;

    /**
     * Object to be used as a synchronized lock for waiting on
     */
    private final Object sleepLock = new Object();

    /**
     * Retention overrides copied from the execution; hasCustomRetentionSetting decides whether the
     * count and type apply.
     */
    private boolean useLastRunSavepointRetentionSetting;
    private Integer customKeepSavepointCount;
    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
    private DateTime jobStarted;

    /**
     * jobExecution must not be null, since its id and retention settings are read immediately.
     */
    public JobRunContext(Job job, JobExecution jobExecution, DateTime jobStarted, DateTime deadline,
                         boolean scheduled, JobScheduleProperties jobSchedule, BasicAccountInfo accountInfo,
                         BasicAccountInfo initiatedByInfo, Alerter alerter) {
        this.deadline = deadline;
        this.job = job;
        this.scheduled = scheduled;
        this.jobSchedule = jobSchedule;
        this.accountInfo = accountInfo;
        this.initiatedByInfo = initiatedByInfo;
        this.jobExecutionId = jobExecution.getId();
        this.useLastRunSavepointRetentionSetting = jobExecution.getUseLastRunSavepointRetentionSetting();
        this.customKeepSavepointCount = jobExecution.getCustomKeepSavepointCount();
        this.customKeepSavepointType = jobExecution.getCustomKeepSavepointType();

        this.jobStarted = jobStarted;
        // Statistics are created from the same start time that getJobStarted reports.
        jobRunStatistics = new JobRunStatistics(jobStarted, alerter);
        this.alerter = alerter;
        postRunActions = new PostRunActions();
        // Both vid sets are synchronized wrappers; compound operations below also lock the set
        // itself.
        stoppedSourceVids = Collections.synchronizedSet(new HashSet<>());
        initiallyFailedSourceVids = Collections.synchronizedSet(new HashSet<>());
    }

    public BasicAccountInfo getInitiatedByInfo() {
        return initiatedByInfo;
    }

    public PostRunActions getPostRunActions() {
        return postRunActions;
    }

    public BasicAccountInfo getAccountInfo() {
        return accountInfo;
    }

    public JobRunStatistics getJobRunStatistics() {
        return jobRunStatistics;
    }

    public Job getJob() {
        return job;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public JobAction getCurrentAction() {
        return currentAction;
    }

	public JobRunContext setCurrentAction(JobAction currentAction) {
		this.currentAction = currentAction;
		return this;
	}

    public Object getSleepLock() {
        return sleepLock;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public JobRunTask.STOP_REASON getStopReason() {
        return stopReason;
    }

	/**
	 * setStopped(false, null) clears both the flag and the reason.
	 */
	public JobRunContext setStopped(boolean stopped, JobRunTask.STOP_REASON reason) {
		this.isStopped = stopped;
		this.stopReason = reason;
		return this;
	}

    /**
     * Duplicate vids are ignored because the target is a set.
     */
    public void addToStoppedSourceVids(String[] sourceVids) {
        synchronized (stoppedSourceVids) {
            stoppedSourceVids.addAll(Arrays.asList(sourceVids));
        }
    }

    public boolean isInStoppedSourceVids(String sourceVid) {
        synchronized (stoppedSourceVids) {
            return stoppedSourceVids.contains(sourceVid);
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it freely and changes to it do
     * not reach the context.
     */
    public Set<String> getStoppedSourceVids() {
        synchronized (stoppedSourceVids) {
            return new HashSet<>(stoppedSourceVids);
        }
    }

    public boolean isInInitiallyFailedSourceVids(String sourceVid) {
        synchronized (initiallyFailedSourceVids) {
            return initiallyFailedSourceVids.contains(sourceVid);
        }
    }

    public void addToInitiallyFailedSourceVids(String... sourceVids) {
        synchronized (initiallyFailedSourceVids) {
            initiallyFailedSourceVids.addAll(Arrays.asList(sourceVids));
        }
    }

    /**
     * Keyed by runtime class, so a second state of the same class replaces the first; a null
     * argument throws NullPointerException.
     */
    public void addActionState(Object actionState) {
        actionStates.put(actionState.getClass(), actionState);
    }

    public boolean hasActionState(Class clazz) {
        return actionStates.containsKey(clazz);
    }

    /**
     * Returns null when no state of that class was added.
     */
    public <T> T getActionState(Class<T> stateClass) {
        return (T) actionStates.get(stateClass);
    }

    public void removeActionState(Class stateClass) {
        actionStates.remove(stateClass);
    }

    public boolean isScheduledRun() {
        return scheduled;
    }

    public JobScheduleProperties getJobSchedule() {
        return jobSchedule;
    }

    /**
     * Checks whether the schedule end time has not been reached yet
     *
     * @return true if there is no deadline or it has not passed yet
     */
    public boolean isScheduleEndTimeInLimits() {
        // With a deadline one minute in the past this returns false; with no deadline it always
        // returns true.
        return deadline == null || deadline.isAfterNow();
    }

    /**
     * Checks whether the job has to be stopped prematurely
     *
     * @return true if we need to stop
     */
    public boolean isStoppedOrScheduleEndTimeNotInLimits() {
        // True when the job is stopped or the deadline has passed, for example a running job whose
        // schedule window closed.
        return this.isStopped() || !this.isScheduleEndTimeInLimits();
    }

    public SiteRecoveryTestCleanupInfo getSiteRecoveryTestCleanupInfo() {
        return siteRecoveryTestCleanupInfo;
    }

	public JobRunContext setSiteRecoveryTestCleanupInfo(SiteRecoveryTestCleanupInfo siteRecoveryTestCleanupInfo) {
		this.siteRecoveryTestCleanupInfo = siteRecoveryTestCleanupInfo;
		return this;
	}

    /**
     * A later call with the same replacement vid overwrites the earlier mapping.
     */
    public void addToSubstituteMap(String replacementSourceVid, String initialSourceVid) {
        getNewSourceVidToInitialSourceVidMapping().put(replacementSourceVid, initialSourceVid);
    }

    /**
     * Package-private; returns the live map, so changes made by callers affect this context.
     */
    Map<String, String> getNewSourceVidToInitialSourceVidMapping() {
        return newSourceVidToInitialSourceVidMapping;
    }

    /**
     * Only a vid that is currently stopped is swapped: with {A} stopped, replacing A by B leaves
     * {B}, while replacing C by D leaves {A} unchanged.
     */
    void findAndReplacedStoppedSourceVid(String toBeReplacedStoppedSourceVid, String replacementSourceVid) {
        synchronized (stoppedSourceVids) {
            // only a vid that is currently stopped gets replaced
            if (stoppedSourceVids.remove(toBeReplacedStoppedSourceVid)) {
                stoppedSourceVids.add(replacementSourceVid);
            }
        }
    }

    public boolean hasCustomRetentionSetting() {
        // Both count and type must be set and the count positive; count 0 with a type gives false,
        // count 3 with a type gives true.
        return customKeepSavepointCount != null
                && customKeepSavepointType != null
                && customKeepSavepointCount > 0;
    }

    public Integer getCustomKeepSavepointCount() {
        return customKeepSavepointCount;
    }

    public JobScheduleConstants.CustomKeepSavepointType getCustomKeepSavepointType() {
        return customKeepSavepointType;
    }

    public DateTime getJobStarted() {
        return jobStarted;
    }
}
