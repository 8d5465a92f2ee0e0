/*
 * Marks an object action that takes part in the post-run phase. run is done through postRun, and
 * the action gives a weight.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

public interface SupportsPostJoRun {

    RunJobObjectActionResponse postRun(final RunJobObjectActionRequest req);

    /**
     * The weight defaults to 1 for every context.
     */
    default int getPostRunWeight(final JobObjectRunContext jobObjectRunContext) {
        return 1;
    }
}
