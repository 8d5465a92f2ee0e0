/*
 * Request object for reporting a job execution step's state, start time and progress. Each
 * hand-written setter returns this so a request can be built in one chained expression, and any
 * field left unset stays null.
 */
package com.company.product.services.job.executionStep.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;

import org.joda.time.DateTime;

public class ReportStepProgressRequest {
    private JobExecutionStep jobExecutionStep;
    private JobExecutionStep.STATE state;
    /**
     * Joda-Time DateTime, not java.time, so callers must pass a Joda value.
     */
    private DateTime started;
    /**
     * Boxed Integer, so a missing progress value is null rather than zero.
     */
    private Integer progress;

    public JobExecutionStep getJobExecutionStep() {
        return jobExecutionStep;
    }

    public ReportStepProgressRequest setJobExecutionStep(JobExecutionStep jobExecutionStep) {
        this.jobExecutionStep = jobExecutionStep;
        return this;
    }

    public JobExecutionStep.STATE getState() {
        return state;
    }

    public ReportStepProgressRequest setState(JobExecutionStep.STATE state) {
        this.state = state;
        return this;
    }

    public DateTime getStarted() {
        return started;
    }

    public ReportStepProgressRequest setStarted(DateTime started) {
        this.started = started;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public ReportStepProgressRequest setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }
}
