/*
 * Answers a job's stop check by asking the JobRunContext whether the run has been stopped, so the
 * item sees the same stop flag as the run.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.services.job.run.jobRunner.JobRunContext;

public class SiteRecoveryActionItemStopListener implements JobStopListener {

    private JobRunContext jobRunContext;

    public SiteRecoveryActionItemStopListener(JobRunContext jobRunContext) {
        this.jobRunContext = jobRunContext;
    }

    @Override
    public boolean isStopped() {
        return jobRunContext.isStopped();
    }
}
