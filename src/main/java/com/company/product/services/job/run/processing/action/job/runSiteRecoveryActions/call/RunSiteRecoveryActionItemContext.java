/*
 * Carries the per-object state of one site recovery action item. This covers the progress
 * listener, source info, replication job object, retry counters and a success flag. It also holds
 * values recorded along the way, such as power states, temporary snapshot and save point
 * identifiers, and backup details. Like the action-wide context, it keeps a class-keyed map of
 * state objects, which here also supports removal. Most setters return this for chaining, but
 * setReplicationJobObject and setSrcInfo return void.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class RunSiteRecoveryActionItemContext {

    private ProgressListener progressListener;
    private JobObject replicationJobObject;
    private int maxRetryCount;
    /**
     * Starts from the value passed to the constructor, not zero, and only increaseRetryCount
     * changes it. Nothing in this class compares it with maxRetryCount.
     */
    private int retryCount;
    private SourceObjectInfo srcInfo;

    /**
     * Defaults to true, so an item counts as successful until setSuccess(false) is called.
     */
    private boolean isSuccess = true;
    private String failoverTargetVid;

    private VmSummaryProvider.POWER_STATE sourceVmPowerState;
    private VmSummaryProvider.POWER_STATE replicaVmPowerState;
    private String temporarySnapshotId;
    private String[] temporarySavePointUuids;
    private String temporaryAmiVid;
    private byte[] backupCustomState;
    private String backupTargetVid;
    private Identifiable backupOriginalInfo;
    private String backupFailoverTargetVid;
    /**
     * Keyed by each state object's runtime class, so the map holds one entry per class.
     */
    private Map<Class, Object> actionStates = new HashMap<>(5);

    /**
     * Stores the arguments as given. Power states, temporary identifiers and backup fields stay
     * null until their setters run.
     */
    public RunSiteRecoveryActionItemContext(ProgressListener progressListener, SourceObjectInfo srcInfo, JobObject replicationJobObject, int maxRetryCount, int retryCount) {
        this.progressListener = progressListener;
        this.maxRetryCount = maxRetryCount;
        this.retryCount = retryCount;
        this.replicationJobObject = replicationJobObject;
        this.srcInfo = srcInfo;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public RunSiteRecoveryActionItemContext setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /**
     * Replaces any existing state of the same class. A null argument throws NullPointerException.
     */
    public void addActionState(Object actionState) {
        actionStates.put(actionState.getClass(), actionState);
    }

    /**
     * Removing a class that was never added leaves the map unchanged.
     */
    public void removeActionState(Class clazz) {
        actionStates.remove(clazz);
    }

    public boolean hasActionState(Class clazz) {
        return actionStates.containsKey(clazz);
    }

    public void increaseRetryCount() {
        retryCount++;
    }

    @SuppressWarnings("unchecked")
    public <T> T getActionState(Class<T> stateClass) {
        // Lookup is by exact class, so it returns null for a class never added or for a supertype
        // of a stored object.
        return (T) actionStates.get(stateClass);
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public JobObject getReplicationJobObject() {
        return replicationJobObject;
    }

    public void setReplicationJobObject(JobObject replicationJobObject) {
        this.replicationJobObject = replicationJobObject;
    }

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    public void setSrcInfo(SourceObjectInfo srcInfo) {
        this.srcInfo = srcInfo;
    }

    /**
     * Always returns false in this class.
     */
    public boolean isSkipSwap() {
        return false;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public RunSiteRecoveryActionItemContext setSuccess(boolean success) {
        isSuccess = success;
        return this;
    }

    public String getFailoverTargetVid() {
        return failoverTargetVid;
    }

    public RunSiteRecoveryActionItemContext setFailoverTargetVid(String failoverTargetVid) {
        this.failoverTargetVid = failoverTargetVid;
        return this;
    }

    public RunSiteRecoveryActionItemContext setSourceVmPowerState(VmSummaryProvider.POWER_STATE sourceVmPowerState) {
        this.sourceVmPowerState = sourceVmPowerState;
        return this;
    }

    /**
     * Returns false when the power state was never set (null) or is anything other than ON.
     */
    public boolean isSourceVmPowerOn() {
        return VmSummaryProvider.POWER_STATE.ON == sourceVmPowerState;
    }
    
    public RunSiteRecoveryActionItemContext setReplicaVmPowerState(VmSummaryProvider.POWER_STATE replicaVmPowerState) {
        this.replicaVmPowerState = replicaVmPowerState;
        return this;
    }

    /**
     * Returns false for a null or any non-ON replica power state, just as the source check does.
     */
    public boolean isReplicaVmPowerOn() {
        return VmSummaryProvider.POWER_STATE.ON == replicaVmPowerState;
    }

    public String getTemporarySnapshotId() {
        return temporarySnapshotId;
    }

    public RunSiteRecoveryActionItemContext setTemporarySnapshotId(String temporarySnapshotId) {
        this.temporarySnapshotId = temporarySnapshotId;
        return this;
    }

    public String[] getTemporarySavePointUuids() {
        // Returns the stored array itself, so changes the caller makes to its elements are visible
        // here.
        return temporarySavePointUuids;
    }

    public RunSiteRecoveryActionItemContext setTemporarySavePointUuids(String[] temporarySavePointUuids) {
        this.temporarySavePointUuids = temporarySavePointUuids;
        return this;
    }
    
    /**
     * ArrayUtils.addAll treats a null array on either side as empty, so a first call on an unset
     * field works. For example, an existing {a} plus {b, c} gives a new array {a, b, c}.
     * Duplicates are kept, not merged.
     */
    public RunSiteRecoveryActionItemContext addTemporarySavePointUuids(String[] temporarySavePointUuids) {
        this.temporarySavePointUuids = ArrayUtils.addAll(this.temporarySavePointUuids, temporarySavePointUuids);
        return this;
    }

    public String getTemporaryAmiVid() {
        return temporaryAmiVid;
    }

    public RunSiteRecoveryActionItemContext setTemporaryAmiVid(String temporaryAmiVid) {
        this.temporaryAmiVid = temporaryAmiVid;
        return this;
    }

    public byte[] getBackupCustomState() {
        return backupCustomState;
    }

    public RunSiteRecoveryActionItemContext setBackupCustomState(byte[] backupCustomState) {
        this.backupCustomState = backupCustomState;
        return this;
    }

    public String getBackupTargetVid() {
        return backupTargetVid;
    }

    public RunSiteRecoveryActionItemContext setBackupTargetVid(String backupTargetVid) {
        this.backupTargetVid = backupTargetVid;
        return this;
    }

    public Identifiable getBackupOriginalInfo() {
        return backupOriginalInfo;
    }

    public RunSiteRecoveryActionItemContext setBackupOriginalInfo(Identifiable backupOriginalInfo) {
        this.backupOriginalInfo = backupOriginalInfo;
        return this;
    }

    public String getBackupFailoverTargetVid() {
        return backupFailoverTargetVid;
    }

    public RunSiteRecoveryActionItemContext setBackupFailoverTargetVid(String backupFailoverTargetVid) {
        this.backupFailoverTargetVid = backupFailoverTargetVid;
        return this;
    }
}
