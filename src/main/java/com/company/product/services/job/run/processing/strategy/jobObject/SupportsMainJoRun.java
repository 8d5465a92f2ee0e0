/*
 * Marks an object action that takes part in the main run. It gives a weight and optional start and
 * finish logical steps.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

public interface SupportsMainJoRun {

    RunJobObjectActionResponse run(final RunJobObjectActionRequest req);

    /**
     * The weight defaults to 1 for every context.
     */
    default int getRunWeight(final JobObjectRunContext jobObjectRunContext) {
        return 1;
    }

    /**
     * Both logical-step getters return null unless overridden.
     */
    default LogicalStep.STEP getStartLogicalStep() {
        return null;
    }

    default LogicalStep.STEP getFinishLogicalStep() {
        return null;
    }

}
