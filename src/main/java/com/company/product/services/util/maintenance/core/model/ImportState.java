/*
 * Mutable record of an import's progress, with the same shape as ExportState plus a PREPARED step
 * and a reset flag, all set with chaining setters. No setter checks that the bundle or the failure
 * text fits the current state.
 */
package com.company.product.services.util.maintenance.core.model;

import java.io.File;

public class ImportState {

    /**
     * PREPARED sits before RUNNING, and per the field comment it is the only state that holds the
     * bundle file.
     */
    public enum STATE {ABSENT, PREPARED, RUNNING, FAILED, SUCCEEDED };

    private STATE state;
    /** Exists only in PREPARED state */
    private File exportBundle;
    /** Exists only in FAILED state */
    private String failureReason;
    /**
     * Reads false until set, because the field is a primitive; it is read back through
     * isResetCustomState.
     */
    private boolean resetCustomState;

    public STATE getState() {
        return state;
    }

    public ImportState setState(STATE state) {
        this.state = state;
        return this;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public ImportState setFailureReason(String failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    public File getExportBundle() {
        return exportBundle;
    }

    public ImportState setExportBundle(File exportBundle) {
        this.exportBundle = exportBundle;
        return this;
    }

    public boolean isResetCustomState() {
        return resetCustomState;
    }

    public ImportState setResetCustomState(boolean resetCustomState) {
        this.resetCustomState = resetCustomState;
        return this;
    }
}
