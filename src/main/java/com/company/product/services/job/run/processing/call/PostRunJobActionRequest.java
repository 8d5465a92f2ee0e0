/*
 * Holds what a job-level post-run action needs: the run context and the job object strategies
 * keyed by Job.TYPE. Fields start null, and the setters return this so calls chain. Unlike
 * RunJobActionRequest, this strategy map is keyed by type rather than by String.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;

import java.util.Map;

public class PostRunJobActionRequest {

    private JobRunContext context;
    private Map<Job.TYPE, JobObjectRunStrategy> jobObjectStrategyMap;

    public Map<Job.TYPE, JobObjectRunStrategy> getJobObjectStrategyMap() {
        return jobObjectStrategyMap;
    }

    public PostRunJobActionRequest setJobObjectStrategyMap(Map<Job.TYPE, JobObjectRunStrategy> jobObjectStrategyMap) {
        this.jobObjectStrategyMap = jobObjectStrategyMap;
        return this;
    }

    public JobRunContext getContext() {
        return context;
    }

    public PostRunJobActionRequest setContext(JobRunContext context) {
        this.context = context;
        return this;
    }

}
