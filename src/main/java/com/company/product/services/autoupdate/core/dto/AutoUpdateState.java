/*
 * Mutable holder for auto-update progress, combining a coarse STATE with a finer UPDATING_STATE
 * for the product-update step. It also holds a failure reason, a progress listener, an execution
 * id and transporter counters. Each setter returns this so updates can be chained. STATE can
 * classify itself as terminal or running.
 */
package com.company.product.services.autoupdate.core.dto;

import com.company.product.services.core.progress.ProgressListener;

/**
 * Holds autoupdate state
 */
public class AutoUpdateState {

    /**
     * Autoupdate state
     */
    public enum STATE {

        ABSENT,

        DOWNLOADING,
        DOWNLOAD_FAILED,
        DOWNLOAD_SUCCEEDED,

        UPDATE_SCHEDULED,

        UPDATING_PRODUCT,
        UPDATE_PRODUCT_FAILED,
        UPDATE_PRODUCT_SUCCEEDED,

        UPDATING_REMOTE_TRANSPORTERS,

        COMPLETED;

        /**
         * A state is terminal when no step is in progress: both download outcomes,
         * UPDATE_SCHEDULED, both product-update outcomes and COMPLETED.
         */
        public boolean isTerminal() {
            return this == DOWNLOAD_FAILED || this == DOWNLOAD_SUCCEEDED ||
                    this == UPDATE_SCHEDULED ||
                    this == UPDATE_PRODUCT_FAILED || this == UPDATE_PRODUCT_SUCCEEDED ||
                    this == COMPLETED;
        }

        /**
         * Exactly the three in-progress states count as running, so no value is both running and
         * terminal, and ABSENT is neither.
         */
        public boolean isRunning() {
            return this == DOWNLOADING || this == UPDATING_PRODUCT ||
                    this == UPDATING_REMOTE_TRANSPORTERS;
        }
    }

    /**
     * Step of the product update in progress
     */
    public enum UPDATING_STATE {

        NONE,
        STOP_RUNNING_ACTIVITIES,
        RUN_SELF_BACKUP,
        EXECUTE_UPDATER_SCRIPT,
        EXECUTE_UPDATER_SCRIPT_SUCCESS;

    }

    /**
     * A new instance starts as ABSENT.
     */
    private STATE state = STATE.ABSENT;
    private String failureReason;
    private ProgressListener progressListener;
    private Long executionId;
    /**
     * These counters are nullable Integers and stay null until set, so callers unboxing them must
     * check for null first.
     */
    private Integer transporterUpdatedCount;
    private Integer transporterTotal;
    /**
     * Stays NONE unless a product-update step is recorded.
     */
    private UPDATING_STATE updatingState = UPDATING_STATE.NONE;

    public AutoUpdateState() {
    }

    /**
     * Copies only state, failureReason and progressListener. The execution id and transporter
     * counters stay null, and the updating step stays NONE. The listener object is shared by
     * reference, not duplicated.
     */
    public AutoUpdateState(AutoUpdateState otherState) {
        this.state = otherState.state;
        this.failureReason = otherState.failureReason;
        this.progressListener = otherState.progressListener;
    }

    public STATE getState() {
        return state;
    }

    public AutoUpdateState setState(STATE state) {
        this.state = state;

        return this;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public AutoUpdateState setFailureReason(String failureReason) {
        this.failureReason = failureReason;

        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public AutoUpdateState setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;

        return this;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public AutoUpdateState setExecutionId(Long executionId) {
        this.executionId = executionId;
        return this;
    }

    public Integer getTransporterUpdatedCount() {
        return transporterUpdatedCount;
    }

    public AutoUpdateState setTransporterUpdatedCount(Integer transporterUpdatedCount) {
        this.transporterUpdatedCount = transporterUpdatedCount;
        return this;
    }

    public Integer getTransporterTotal() {
        return transporterTotal;
    }

    public AutoUpdateState setTransporterTotal(Integer transporterTotal) {
        this.transporterTotal = transporterTotal;
        return this;
    }

    public UPDATING_STATE getUpdatingState() {
        return updatingState;
    }

    public AutoUpdateState setUpdatingState(UPDATING_STATE updatingState) {
        this.updatingState = updatingState;
        return this;
    }
}
