/*
 * Holds the inputs to a job-level action in the main run: the run context, a listener for run
 * reporting, and job object strategies keyed by String. Every field starts null, and each setter
 * returns this, so a request is built by chaining.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunListener;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;

import java.util.Map;

public class RunJobActionRequest {

    private JobRunContext context;
    private JobRunListener jobRunListener;
    /**
     * Keyed by String, whereas PostRunJobActionRequest keys the same strategy type by Job.TYPE.
     */
    private Map<String, JobObjectRunStrategy> jobObjectStrategyMap;

    public JobRunListener getJobRunListener() {
        return jobRunListener;
    }

    public RunJobActionRequest setJobRunListener(JobRunListener jobRunListener) {
        this.jobRunListener = jobRunListener;
        return this;
    }

    public Map<String, JobObjectRunStrategy> getJobObjectStrategyMap() {
        return jobObjectStrategyMap;
    }

    public RunJobActionRequest setJobObjectStrategyMap(Map<String, JobObjectRunStrategy> jobObjectStrategyMap) {
        this.jobObjectStrategyMap = jobObjectStrategyMap;
        return this;
    }

    public JobRunContext getContext() {
        return context;
    }

    public RunJobActionRequest setContext(JobRunContext context) {
        this.context = context;
        return this;
    }

}
