/*
 * Carries the job object and progress listener for a close call on one job object, in the same
 * shape as the cleanup request. Fields start null, and the setters return this for chaining, as in
 * new CloseJobObjectActionRequest().setJobObject(o).setProgressListener(l).
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.management.core.model.JobObject;

public class CloseJobObjectActionRequest {

    private JobObject jobObject;
    private ProgressListener progressListener;

    public CloseJobObjectActionRequest() {
    }

    public JobObject getJobObject() {
        return jobObject;
    }

    public CloseJobObjectActionRequest setJobObject(JobObject jobObject) {
        this.jobObject = jobObject;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public CloseJobObjectActionRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
}
