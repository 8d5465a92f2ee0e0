/*
 * Describes a request to stop a list of jobs, with a wait value, a stop reason and a free-text
 * description, built through setters that each return the same instance. Its base class is
 * parameterised with Job, the same type as the list elements. Until set, the list and the strings
 * are null and secondsToWait is 0.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.core.request.AbstractObjectProgressReportingRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.List;

public class StopAllJobVmsRequest extends AbstractObjectProgressReportingRequest<Job> {
    private List<Job> jobs;
    /**
     * Primitive, so a request that was never given a wait reports 0 rather than null.
     */
    private int secondsToWait;
    private JobRunTask.STOP_REASON reason;
    private String reasonDescription;

    public List<Job> getJobs() {
        return jobs;
    }

    public int getSecondsToWait() {
        return secondsToWait;
    }

    public JobRunTask.STOP_REASON getReason() {
        return reason;
    }

    public String getReasonDescription() {
        return reasonDescription;
    }

    public StopAllJobVmsRequest setJobs(List<Job> jobs) {
        this.jobs = jobs;
        return this;
    }

    public StopAllJobVmsRequest setSecondsToWait(int secondsToWait) {
        this.secondsToWait = secondsToWait;
        return this;
    }

    public StopAllJobVmsRequest setReason(JobRunTask.STOP_REASON reason) {
        this.reason = reason;
        return this;
    }

    public StopAllJobVmsRequest setReasonDescription(String reasonDescription) {
        this.reasonDescription = reasonDescription;
        return this;
    }

}
