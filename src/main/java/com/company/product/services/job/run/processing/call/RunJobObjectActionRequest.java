/*
 * Holds the inputs for running one action on a single job object: its object-level context and a
 * listener for reporting. Fields start null, and the setters return this for chaining.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;

public class RunJobObjectActionRequest {

    private JobObjectRunContext context;
    private JobObjectRunListener jobObjectRunListener;

    public JobObjectRunContext getContext() {
        return context;
    }

    /**
     * Reads the job-level context through the object context, so setContext must be called first;
     * otherwise this throws NullPointerException.
     */
    public JobRunContext getParentContext() {
        return context.getParentContext();
    }

    public RunJobObjectActionRequest setContext(JobObjectRunContext context) {
        this.context = context;
        return this;
    }

    public JobObjectRunListener getJobObjectRunListener() {
        return jobObjectRunListener;
    }

    public RunJobObjectActionRequest setJobObjectRunListener(JobObjectRunListener jobObjectRunListener) {
        this.jobObjectRunListener = jobObjectRunListener;
        return this;
    }
}
