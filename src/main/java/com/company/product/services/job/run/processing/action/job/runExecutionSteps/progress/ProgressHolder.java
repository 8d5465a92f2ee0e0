/*
 * Mutable per-step progress state used by ProgressCalculator, all on the 0 to 10000 scale; the
 * calculator reads and writes it only under its own lock. Setters return this so several fields
 * can be changed in one chain.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps.progress;

public class ProgressHolder {
    private int loggedProgress = 0; // logged progress
    /**
     * Logged value as of the last recalculation; when it differs from loggedProgress, the
     * calculator knows a new report arrived.
     */
    private int baseLoggedProgress = 0;
    /**
     * Value actually displayed, moved toward loggedProgress by delta on each update.
     */
    private int currentProgress = 0;
    private int delta = 0;

    public ProgressHolder() {
    }

    public int getLoggedProgress() {
        return loggedProgress;
    }

    public ProgressHolder setLoggedProgress(int loggedProgress) {
        this.loggedProgress = loggedProgress;
        return this;
    }

    public int getBaseLoggedProgress() {
        return baseLoggedProgress;
    }

    public ProgressHolder setBaseLoggedProgress(int baseLoggedProgress) {
        this.baseLoggedProgress = baseLoggedProgress;
        return this;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public ProgressHolder setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
        return this;
    }

    public int getDelta() {
        return delta;
    }

    public ProgressHolder setDelta(int delta) {
        this.delta = delta;
        return this;
    }

    @Override
    public String toString() {
        return "ProgressHolder{" +
                "loggedProgress=" + loggedProgress +
                ", baseLoggedProgress=" + baseLoggedProgress +
                ", currentProgress=" + currentProgress +
                ", delta=" + delta +
                '}';
    }
}
