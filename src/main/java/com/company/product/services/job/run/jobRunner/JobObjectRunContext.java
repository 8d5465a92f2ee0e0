/*
 * Holds the state of one source object during one job run: the source object and its info, options
 * fixed at construction, a retry counter, and values that actions record as they go, such as power
 * states, backup state, temporary snapshot and save points, failover and AMI vids, and locks. It
 * links back to the parent JobRunContext, through which it reads the job and decides whether it is
 * stopped. Actions can keep arbitrary state keyed by the state object's class and find it later by
 * that class. Most setters return this, so calls can be chained.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.services.hypervisor.interfaces.VmSummaryProvider.POWER_STATE;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class JobObjectRunContext {

    /**
     * Reference to the context of the parent job
     */
    private JobRunContext parentContext;
    /**
     * Replaceable through setSourceObject, unlike srcInfo, which is fixed.
     */
    private SourceObject sourceObject;
    private final SourceObjectInfo srcInfo;
    private JobObject replicationJobObject;

    /**
     * Run options set once by the constructor and only read afterwards.
     */
    private boolean lockSourceExclusively;
    private boolean skipSwap;
    private boolean skipUnusedBlocks;
    /**
     * Upper bound for retries; retryCount below starts at 0 and only grows through
     * increaseRetryCount.
     */
    private int maxRetryCount;
    private int retryCount;
    /**
     * Null when the shorter constructor is used.
     */
    private Integer priority;

    /**
     * Set at construction and replaceable later through setJobExecutionStep.
     */
    private JobExecutionStep jobExecutionStep;

    /**
     * Used to save state information needed for the different actions
     */
    private Map<Class, Object> actionStates = new HashMap<>(5);

    /**
     * Power state of the source VM
     */
    private POWER_STATE sourceVmPowerState;

    /**
     * Power state of the replica VM
     */
    private POWER_STATE replicaVmPowerState;

    /**
     * Custom state of the backup
     */
    private byte[] backupCustomState;
    /**
     * The vid where the backup was made to
     */
    private String backupTargetVid;

    /**
     * Indicates whether processing the source ended without errors or not
     */
    private boolean isSuccess = true;

    /**
     * Id of the temporary snapshot
     */
    private String temporarySnapshotId;

    /**
     * Used to hold the UUIDs of the temporary save points
     */
    private String[] temporarySavePointUuids;

    /**
     * Vid of the failover target
     */
    private String failoverTargetVid;

    /**
     * Vid of the temporary AMI
     */
    private String temporaryAmiVid;

	/**
	 * Locked storage components for source and target
	 */
	protected volatile LockContainer locks;

    /**
     * retryCount always starts at 0 here, and isSuccess starts true from its initializer.
     */
    public JobObjectRunContext(JobRunContext parentContext, SourceObject sourceObject, SourceObjectInfo srcInfo,
                               boolean lockSourceExclusively, boolean skipSwap, int maxRetryCount, JobExecutionStep jobExecutionStep, Integer priority,
                               boolean skipUnusedBlocks) {
        this.parentContext = parentContext;
        this.sourceObject = sourceObject;
        this.srcInfo = srcInfo;
        this.lockSourceExclusively = lockSourceExclusively;
        this.skipSwap = skipSwap;
        this.skipUnusedBlocks = skipUnusedBlocks;
        this.maxRetryCount = maxRetryCount;
        this.priority = priority;
        this.retryCount = 0;
        this.jobExecutionStep = jobExecutionStep;
    }

    /**
     * Delegates with skipSwap false and priority null.
     */
    public JobObjectRunContext(JobRunContext parentContext, SourceObject sourceObject, SourceObjectInfo srcInfo,
                               boolean lockSourceExclusively, int maxRetryCount, JobExecutionStep jobExecutionStep, boolean skipUnusedBlocks) {
        this(parentContext, sourceObject, srcInfo, lockSourceExclusively, false, maxRetryCount, jobExecutionStep, null, skipUnusedBlocks);
    }

    public boolean isLockSourceExclusively() {
        return lockSourceExclusively;
    }

    /**
     * Keys by the object's runtime class, so a second state of the same class replaces the first,
     * and a subclass instance is not found under its superclass; a null argument throws
     * NullPointerException from getClass.
     */
    public void addActionState(Object actionState) {
        actionStates.put(actionState.getClass(), actionState);
    }

    public void removeActionState(Class clazz) {
        actionStates.remove(clazz);
    }

    public boolean hasActionState(Class clazz) {
        return actionStates.containsKey(clazz);
    }

    /**
     * Nothing in this class compares the count with maxRetryCount; callers read both getters for
     * that.
     */
    public void increaseRetryCount() {
        retryCount++;
    }

    public boolean isStopped() {
        // Stopped either when the whole job is stopped or when this source's vid is in the
        // parent's stopped set; with vids A and B running and only A stopped, the context for B
        // reports false.
        return parentContext.isStopped() || parentContext.isInStoppedSourceVids(srcInfo.getVid());
    }

    public JobRunContext getParentContext() {
        return parentContext;
    }

    public Job getJob() {
        return parentContext.getJob();
    }

    public Integer getPriority() {
        return priority;
    }

    public <T>T getActionState(Class<T> stateClass) {
        // addActionState keys each object by its own class, so a value found under stateClass is
        // of that class; an absent state returns null.
        return (T) actionStates.get(stateClass);
    }

    public SourceObject getSourceObject() {
        return sourceObject;
    }

    public void setSourceObject(SourceObject sourceObject) {
        this.sourceObject = sourceObject;
    }

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public JobExecutionStep getJobExecutionStep() {
        return jobExecutionStep;
    }

    public void setJobExecutionStep(JobExecutionStep jobExecutionStep) {
        this.jobExecutionStep = jobExecutionStep;
    }

    public boolean isSkipSwap() {
        return skipSwap;
    }

    public boolean isSkipUnusedBlocks() {
        return skipUnusedBlocks;
    }

	public JobObjectRunContext setSourceVmPowerState(POWER_STATE sourceVmPowerState) {
		this.sourceVmPowerState = sourceVmPowerState;
		return this;
	}

    /**
     * Only ON counts; a power state never set (null) or any other state gives false.
     */
    public boolean isSourceVmPowerOn() {
        return sourceVmPowerState == POWER_STATE.ON;
    }

    public JobObjectRunContext setReplicaVmPowerState(final POWER_STATE replicaVmPowerState) {
        this.replicaVmPowerState = replicaVmPowerState;
        return this;
    }

    /**
     * Same rule as for the source VM: null or any state other than ON gives false.
     */
    public boolean isReplicaVmPowerOn() {
        return replicaVmPowerState == POWER_STATE.ON;
    }

    public byte[] getBackupCustomState() {
        return backupCustomState;
    }

	public JobObjectRunContext setBackupCustomState(byte[] backupCustomState) {
		this.backupCustomState = backupCustomState;
		return this;
	}

    public String getBackupTargetVid() {
        return backupTargetVid;
    }

	public JobObjectRunContext setBackupTargetVid(String backupTargetVid) {
		this.backupTargetVid = backupTargetVid;
		return this;
	}

    public boolean isSuccess() {
        return isSuccess;
    }

	/**
	 * Starts true, so a source counts as successful until an action sets this to false.
	 */
	public JobObjectRunContext setSuccess(boolean success) {
		isSuccess = success;
		return this;
	}

    public String getTemporarySnapshotId() {
        return temporarySnapshotId;
    }

	public JobObjectRunContext setTemporarySnapshotId(String temporarySnapshotId) {
		this.temporarySnapshotId = temporarySnapshotId;
		return this;
	}

    public String[] getTemporarySavePointUuids() {
        return temporarySavePointUuids;
    }

	/**
	 * Replaces the whole array, whereas addTemporarySavePointUuids appends to it.
	 */
	public JobObjectRunContext setTemporarySavePointUuids(String[] temporarySavePointUuids) {
		this.temporarySavePointUuids = temporarySavePointUuids;
		return this;
	}

	public JobObjectRunContext addTemporarySavePointUuids(String[] temporarySavepointUuids) {
		// ArrayUtils.addAll appends to the current array; ["a"] plus ["b","c"] gives
		// ["a","b","c"], and when the current array is null the result is a copy of the new
		// values.
		this.temporarySavePointUuids = ArrayUtils.addAll(this.temporarySavePointUuids, temporarySavepointUuids);
		return this;
	}

    public JobObject getReplicationJobObject() {
        return replicationJobObject;
    }

    public void setReplicationJobObject(JobObject replicationJobObject) {
        this.replicationJobObject = replicationJobObject;
    }

    public String getFailoverTargetVid() {
        return failoverTargetVid;
    }

	public JobObjectRunContext setFailoverTargetVid(String failoverTargetVid) {
		this.failoverTargetVid = failoverTargetVid;
		return this;
	}

    public String getTemporaryAmiVid() {
        return temporaryAmiVid;
    }

	public JobObjectRunContext setTemporaryAmiVid(String temporaryAmiVid) {
		this.temporaryAmiVid = temporaryAmiVid;
		return this;
	}

	public LockContainer getLocks() {
		return locks;
	}

	/**
	 * locks is volatile, so a container set on one thread is visible to others reading getLocks.
	 */
	public JobObjectRunContext setLocks(final LockContainer locks) {
		this.locks = locks;
		return this;
	}
}
