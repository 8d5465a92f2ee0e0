/*
 * Mutable record of an export's progress: a STATE value plus either the bundle file or a failure
 * text, set with chaining setters. Nothing here makes the file or the reason match the state;
 * setters accept any combination.
 */
package com.company.product.services.util.maintenance.core.model;

import java.io.File;

public class ExportState {

    public enum STATE {ABSENT, RUNNING, FAILED, SUCCEEDED};

    /**
     * Null until setState is called; ABSENT is not applied as a default.
     */
    private STATE state;
    /** Exists only in SUCCEEDED state */
    private File exportBundle;
    /** Exists only in FAILED state */
    private String failureReason;

    public STATE getState() {
        return state;
    }

    public ExportState setState(STATE state) {
        this.state = state;
        return this;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public ExportState setFailureReason(String failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    public File getExportBundle() {
        return exportBundle;
    }

    public ExportState setExportBundle(File exportBundle) {
        this.exportBundle = exportBundle;
        return this;
    }
}
