/*
 * Immutable record of one finished job object action: its name, the run phase it belonged to, its
 * result and how many whole seconds it took. Fields are set once in the constructor and only read
 * afterwards.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;

public class JobObjectProcessingLogEntry {

    private String action;
    private TYPE type;
    private JobObjectRunStrategy.ACTION_RESULT result;
    private int secondsSpent;

    /**
     * Run phase the action ran in: main, cleanup or post.
     */
    public enum TYPE {
        MAIN_RUN,
        CLEANUP_RUN,
        POST_RUN
    }

    public JobObjectProcessingLogEntry(String action, TYPE type,
                                       JobObjectRunStrategy.ACTION_RESULT result, int secondsSpent) {
        this.action = action;
        this.type = type;
        this.result = result;
        this.secondsSpent = secondsSpent;
    }

    public TYPE getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public int getSecondsSpent() {
        return secondsSpent;
    }

    public JobObjectRunStrategy.ACTION_RESULT getResult() {
        return result;
    }
}
