/*
 * Carries the job object and progress listener for a cleanup call on one job object. The setters
 * return this, so a request can be built in one chained expression. Both fields stay null until
 * they are set.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.management.core.model.JobObject;

public class CleanupJobObjectActionRequest {

    private JobObject jobObject;
    private ProgressListener progressListener;

    public CleanupJobObjectActionRequest() {
    }

    public JobObject getJobObject() {
        return jobObject;
    }

    public CleanupJobObjectActionRequest setJobObject(JobObject jobObject) {
        this.jobObject = jobObject;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public CleanupJobObjectActionRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
}
