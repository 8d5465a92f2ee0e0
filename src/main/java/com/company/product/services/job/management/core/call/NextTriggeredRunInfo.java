/*
 * Pairs a job with its schedule properties for its next triggered run; both are set once in the
 * constructor and have no setters.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;

public class NextTriggeredRunInfo {
    private Job job;
    private JobScheduleProperties jobScheduleProperties;

    public Job getJob() {
        return job;
    }

    public JobScheduleProperties getJobScheduleProperties() {
        return jobScheduleProperties;
    }

    public NextTriggeredRunInfo(Job job, JobScheduleProperties jobScheduleProperties) {
        this.job = job;
        this.jobScheduleProperties = jobScheduleProperties;
    }
}
