/*
 * Holds the status of one self-backup or restore run: its lifecycle state, its mode, a progress
 * listener and a failure reason. Each setter returns the same instance, so updates can be chained.
 * The copy constructor takes a snapshot of the four fields, but the snapshot still shares the
 * listener object with its source.
 */
package com.company.product.services.selfbackup.core.dto;

import com.company.product.services.core.progress.ProgressListener;

public class SelfBackupState {
    public enum STATE {
        ABSENT, RUNNING, STOPPED, FAILED, SUCCEEDED;

        /**
         * Returns true for STOPPED, FAILED and SUCCEEDED, and false for ABSENT and RUNNING, so a
         * run counts as over once it reaches any one of those three states.
         */
        public boolean isTerminal() {
            return this == STOPPED || this == FAILED || this == SUCCEEDED;
        }
    }

    public enum MODE {BACKUP, RESTORE}

    private STATE state;
    private ProgressListener progressListener;
    private MODE mode;
    private String failureReason;

    /**
     * Copies the fields one by one. The listener reference is shared rather than duplicated, so
     * progress reported through the copy reaches the same listener.
     */
    public SelfBackupState(SelfBackupState otherState) {
        this.state = otherState.state;
        this.progressListener = otherState.progressListener;
        this.mode = otherState.mode;
        this.failureReason = otherState.failureReason;
    }

    /**
     * A fresh state starts as ABSENT, and mode, listener and failure reason stay null until they
     * are set.
     */
    public SelfBackupState() {
        this.state = STATE.ABSENT;
    }

    public STATE getState() {
        return state;
    }

    public SelfBackupState setState(STATE state) {
        this.state = state;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public SelfBackupState setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public SelfBackupState setFailureReason(String failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    public MODE getMode() {
        return mode;
    }

    public SelfBackupState setMode(MODE mode) {
        this.mode = mode;
        return this;
    }
}
