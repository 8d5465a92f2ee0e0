/*
 * Holds the source and target jobs for a merge check; both are set only in the constructor and
 * have no setters.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;

public class CanMergeJobServiceRequest {
    private Job sourceJob;
    private Job targetJob;

    public CanMergeJobServiceRequest(Job sourceJob, Job targetJob) {
        this.sourceJob = sourceJob;
        this.targetJob = targetJob;
    }

    public Job getSourceJob() {
        return sourceJob;
    }

    public Job getTargetJob() {
        return targetJob;
    }
}
