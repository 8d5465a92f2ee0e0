/*
 * Tracks one export-backup run made of several per-VM exports held in vmOperations. State is
 * INITIAL until setStarted(), setSucceeded() or setFailed() changes it, and nothing here enforces
 * an order between them. increaseRunningTransporterLoad claims a transporter slot up to
 * maxTransporterLoad, and each exportSuccess, exportFail or exportFailedWithCommonReason gives one
 * back. isFinishAllExports compares successes plus VM operations holding a failed reason against
 * the number of VM operations. Fields are volatile so getters see the latest write across threads,
 * and counter updates run under the instance lock.
 */
package com.company.product.services.exportbackup.core.model;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.operation.model.Operation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ExportBackupOperation extends Operation {

    public static enum STATE {
        INITIAL, STARTED, SUCCEEDED, FAILED
    }

    private String sourceObject;

    /**
     * setStarted(DateTime) only records the time and leaves this field as it is.
     */
    private volatile STATE state = STATE.INITIAL;
    private volatile String reason;
    private volatile String commonReason = null;
    private volatile DateTime started;

    private volatile int successExports; // number of successful exports

    private volatile LockContainer lockContainer;

    private volatile long transporterLoadRequestId;
    private volatile int maxTransporterLoad;
    private volatile int runningTransporterLoad;
    /**
     * Both hasProcessedOnCompleteAll and hasProcessedOnStop set this one flag, so it cannot tell
     * which of the two happened.
     */
    private volatile boolean hasProcessedOnCompleteAllOrStopAlready;
    private volatile List<ExportBackupVmOperation> vmOperations = new ArrayList<>();
    private volatile boolean isLinuxTransporter = false;

    public ExportBackupOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }

    public STATE getState() {
        return state;
    }

    public ExportBackupOperation setStarted() {
        state = STATE.STARTED;
        return this;
    }

    public ExportBackupOperation setSucceeded() {
        state = STATE.SUCCEEDED;
        return this;
    }

    public ExportBackupOperation setFailed(String reason) {
        state = STATE.FAILED;
        this.reason = reason;
        return this;
    }

    public boolean isStarted() {
        return STATE.STARTED.equals(state);
    }

    public boolean isInitial() {
        return STATE.INITIAL.equals(state);
    }

    public boolean isSucceeded() {
        return STATE.SUCCEEDED.equals(state);
    }

    public boolean isFailed() {
        return STATE.FAILED.equals(state);
    }

    public String getReason() {
        return reason;
    }

    /**
     * Counts a success and frees the export's transporter slot under the instance lock, so it does
     * not interleave with isFinishAllExports or increaseRunningTransporterLoad.
     */
    public synchronized void exportSuccess() {
        successExports++;
        runningTransporterLoad--;
    }

    public int getSuccessExports() {
        return successExports;
    }

    /**
     * Frees the slot only; failures count toward finishing through the VM operations' failed
     * reasons, not through this call.
     */
    public synchronized void exportFail() {
        runningTransporterLoad--;
    }

    /**
     * Overwrites any earlier common reason.
     */
    public synchronized void exportFailedWithCommonReason(String commonReason) {
        this.commonReason = commonReason;
        exportFail();
    }

    /**
     * Builds a new list on each call from the VM operations whose failed reason is non-null, so
     * its size is the failure count isFinishAllExports uses.
     */
    public List<String> getFailedReasons() {
        List<String> failedReasons = new ArrayList<>();
        for (ExportBackupVmOperation vmOperation : getVmOperations()) {
            if (vmOperation.getFailedReason() != null) {
                failedReasons.add(vmOperation.getFailedReason());
            }
        }
        return failedReasons;
    }

    public boolean isFinishAllExports() {
        synchronized (this) {
            // Example: with 4 VM operations, 2 successes and 1 VM operation holding a reason this
            // is false; once the fourth gets a reason or a success it becomes true. An empty
            // vmOperations list with no successes gives true.
            return successExports + getFailedReasons().size() == vmOperations.size();
        }
    }

    public ExportBackupOperation setLockContainer(LockContainer lockContainer) {
        this.lockContainer = lockContainer;
        return this;
    }

    public LockContainer getLockContainer() {
        return lockContainer;
    }

    public long getTransporterLoadRequestId() {
        return transporterLoadRequestId;
    }

    public ExportBackupOperation setTransporterLoadRequestId(long transporterLoadRequestId) {
        this.transporterLoadRequestId = transporterLoadRequestId;
        return this;
    }

    public ExportBackupOperation setMaxTransporterLoad(int maxTransporterLoad) {
        this.maxTransporterLoad = maxTransporterLoad;
        return this;
    }

    /**
     * Example: with maxTransporterLoad 2 and two slots taken, a third call returns false until a
     * success or failure frees one. With maxTransporterLoad left at its default of 0 every call
     * returns false.
     */
    public boolean increaseRunningTransporterLoad() {
        synchronized (this) {
            if (runningTransporterLoad < maxTransporterLoad) {
                runningTransporterLoad++;
                return true;
            }
            return false;
        }
    }

    public DateTime getStarted() {
        return started;
    }

    public ExportBackupOperation setStarted(DateTime started) {
        this.started = started;
        return this;
    }

    public boolean hasProcessedOnCompleteAllOrStopAlready() {
        return hasProcessedOnCompleteAllOrStopAlready;
    }

    public void hasProcessedOnCompleteAll() {
        hasProcessedOnCompleteAllOrStopAlready = true;
    }

    public void hasProcessedOnStop() {
        hasProcessedOnCompleteAllOrStopAlready = true;
    }

    public List<ExportBackupVmOperation> getVmOperations() {
        return vmOperations;
    }

    public ExportBackupOperation setVmOperations(List<ExportBackupVmOperation> vmOperations) {
        this.vmOperations = vmOperations;
        return this;
    }

    public String getSourceObject() {
        return sourceObject;
    }

    public ExportBackupOperation setSourceObject(String sourceObject) {
        this.sourceObject = sourceObject;
        return this;
    }

    public String getCommonReason() {
        return commonReason;
    }

    public boolean isLinuxTransporter() {
        return isLinuxTransporter;
    }

    public ExportBackupOperation setLinuxTransporter(boolean linuxTransporter) {
        isLinuxTransporter = linuxTransporter;
        return this;
    }
}
