/*
 * Pairs a job execution id with the progress listener for that execution; both are fixed at
 * construction and exposed only through getters.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.core.progress.ProgressListener;

public class JobRunListener {
    private Long jobExecutionId;
    private ProgressListener progressListener;

    public JobRunListener(Long jobExecutionId, ProgressListener progressListener) {
        this.jobExecutionId = jobExecutionId;
        this.progressListener = progressListener;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }
}
