/*
 * Marks an object action that has a cleanup step after the main run. It gives a cleanup weight and
 * a mode value.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

public interface SupportsCleanupJoRun {

    enum MODE {AFTER_SUCCESSFUL_EXECUTION, ALWAYS}

    RunJobObjectActionResponse runCleanupAfterMainRun(final RunJobObjectActionRequest req);

    /**
     * The weight defaults to 1 for every context.
     */
    default int getCleanupRunWeight(final JobObjectRunContext jobObjectRunContext) {
        return 1;
    }

    /**
     * Defaults to AFTER_SUCCESSFUL_EXECUTION. Override to return ALWAYS.
     */
    default MODE getCleanupMode() {
        return MODE.AFTER_SUCCESSFUL_EXECUTION;
    }
}
