/*
 * Mutable request for starting a job execution, built by chaining setters that each return this.
 * Unset fields keep their defaults: null for the execution, the deadline and both Long ids, and
 * false for scheduled.
 */
package com.company.product.services.job.run.jobRunner.call;

import com.company.product.services.job.jobExecution.model.JobExecution;

import org.joda.time.DateTime;

public class StartJobExecutionRequest {
    private JobExecution jobExecution;
    private DateTime deadline;
    private boolean scheduled;
    /**
     * Boxed Long, so it can hold null when unset, which is distinct from an id of 0.
     */
    private Long jobScheduleId;
    private Long initiatedByUserId;

    /**
     * isScheduled and getScheduled return the same field, so either accessor gives the same
     * answer.
     */
    public boolean isScheduled() {
        return scheduled;
    }

    public JobExecution getJobExecution() {
        return jobExecution;
    }

    public StartJobExecutionRequest setJobExecution(JobExecution jobExecution) {
        this.jobExecution = jobExecution;
        return this;
    }

    public DateTime getDeadline() {
        return deadline;
    }

    public StartJobExecutionRequest setDeadline(DateTime deadline) {
        this.deadline = deadline;
        return this;
    }

    public boolean getScheduled() {
        return scheduled;
    }

    public StartJobExecutionRequest setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
        return this;
    }

    public Long getInitiatedByUserId() {
        return initiatedByUserId;
    }

    public StartJobExecutionRequest setInitiatedByUserId(Long initiatedByUserId) {
        this.initiatedByUserId = initiatedByUserId;
        return this;
    }

    public Long getJobScheduleId() {
        return jobScheduleId;
    }

    public StartJobExecutionRequest setJobScheduleId(Long jobScheduleId) {
        this.jobScheduleId = jobScheduleId;
        return this;
    }
}
