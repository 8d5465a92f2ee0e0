/*
 * Mutable snapshot of reboot progress: a STATE value, a failure message, the names of activities
 * still running, and a progress listener. Instances come from empty() or from the copy
 * constructor. Setters return this, so several fields can be updated in one chained call.
 */
package com.company.product.services.reboot.core.dto;

import com.company.product.services.core.progress.ProgressListener;

import java.util.ArrayList;
import java.util.List;

public class RebootStateHolder {

    public static RebootStateHolder empty() {
        return new RebootStateHolder();
    }

    private RebootStateHolder() {
        // do nothing
    }

    /**
     * Copies the activity-name list into a new ArrayList, so changing one holder's list does not
     * affect the other's; a null list stays null. The listener and the strings are shared by
     * reference.
     */
    public RebootStateHolder(RebootStateHolder other) {
        this.state = other.state;
        this.failureReason = other.failureReason;
        this.progressListener = other.progressListener;
        this.runningActivities = other.runningActivities == null ? null : new ArrayList<>(other.runningActivities);
    }

    public enum STATE {
        NONE,
        STOP_RUNNING_ACTIVITIES,
        STOP_RUNNING_ACTIVITIES_FAILED,
        REBOOTING,
        FAILED
    }

    /**
     * Starts at NONE and keeps that value until setState changes it.
     */
    private STATE state = STATE.NONE;

    private String failureReason;
    private ProgressListener progressListener;
    private List<String> runningActivities;

    public List<String> getRunningActivities() {
        return runningActivities;
    }

    /**
     * Stores the list reference without copying it; only the copy constructor makes a separate
     * list.
     */
    public RebootStateHolder setRunningActivities(List<String> runningActivities) {
        this.runningActivities = runningActivities;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public RebootStateHolder setState(STATE state) {
        this.state = state;
        return this;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public RebootStateHolder setFailureReason(String failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public RebootStateHolder setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
}
