/*
 * Marks a job action that takes part in the main run. run executes it for a request, and
 * getRunWeight gives its integer weight for a run context.
 */
package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

public interface SupportsMainRun {

    RunJobActionResponse run(final RunJobActionRequest req);

    int getRunWeight(final JobRunContext jobRunContext);
}
