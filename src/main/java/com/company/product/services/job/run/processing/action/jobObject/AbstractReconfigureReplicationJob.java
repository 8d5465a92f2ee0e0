/*
 * Base for main-run actions that reconfigure a replication job, giving subclasses a helper to
 * clear a job object's custom state.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractReconfigureReplicationJob extends AbstractJobObjectAction implements SupportsMainJoRun {
    @Autowired
    protected JobOperationUtilityService jobOperationUtilityService;

    /**
     * Does nothing when the custom state is null. An exception from the cleanup is logged through
     * alerter and swallowed, so the calling action continues.
     */
    protected void cleanupCustomState(Job job, JobObject jobObject) {
        if(jobObject.getCustomState() == null) return;
        try {
            jobOperationUtilityService.cleanupCustomState(job, jobObject);
        } catch (Exception ex) {
            alerter.error(ex);
        }
    }
}
