/*
 * Tracks one VM's export within an ExportBackupOperation: its state, the plugin request to send
 * and a failure reason. State starts at INITIAL and is changed by the exportStarted,
 * exportCompleted, exportStopped and exportFailedWithReason helpers or set directly. A non-null
 * failed reason is what makes the parent count this VM as failed.
 */
package com.company.product.services.exportbackup.core.model;

import com.company.product.api.plugin.features.exportbackup.call.CommonExportRequest;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

public class ExportBackupVmOperation extends Operation {

    public static enum STATE {
        INITIAL, STARTED, STOPPED, COMPLETED, FAILED
    }

    private STATE state;
    private CommonExportRequest pluginRequest;
    private String boName;
    private String failedReason;

    public ExportBackupVmOperation(String boName, ProgressListener progressListener) {
        super(boName, progressListener);
        this.boName = boName;
        this.state = STATE.INITIAL;
        this.failedReason = null;
    }

    public String getBoName() {
        return boName;
    }

    public ExportBackupVmOperation setBoName(String boName) {
        this.boName = boName;
        return this;
    }

    public CommonExportRequest getPluginRequest() {
        return pluginRequest;
    }

    public ExportBackupVmOperation setPluginRequest(CommonExportRequest pluginRequest) {
        this.pluginRequest = pluginRequest;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public ExportBackupVmOperation setState(STATE state) {
        this.state = state;
        return this;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public ExportBackupVmOperation setFailedReason(String failedReason) {
        this.failedReason = failedReason;
        return this;
    }

    /**
     * Sets FAILED and stores the reason in one call; the parent's getFailedReasons picks up the
     * reason, not the state.
     */
    public ExportBackupVmOperation exportFailedWithReason(String failedReason) {
        this.state = STATE.FAILED;
        return setFailedReason(failedReason);
    }

    public ExportBackupVmOperation exportStarted() {
        this.state = STATE.STARTED;
        return this;
    }

    /**
     * Besides setting COMPLETED it reports 100 to the progress listener held by the superclass.
     */
    public ExportBackupVmOperation exportCompleted() {
        this.state = STATE.COMPLETED;
        getProgressListener().report(100);
        return this;
    }

    /**
     * Leaves failedReason untouched, so a stopped VM counts as failed in the parent only if a
     * reason was set before.
     */
    public ExportBackupVmOperation exportStopped() {
        this.state = STATE.STOPPED;
        return this;
    }

    public boolean isInitialState() {
        return state == STATE.INITIAL;
    }
}
