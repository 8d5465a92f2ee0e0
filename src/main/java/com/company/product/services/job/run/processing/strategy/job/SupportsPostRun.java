/*
 * Marks a job action that takes part in the post-run phase. postRun executes it for a request, and
 * getPostRunWeight gives its integer weight for a run context.
 */
package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

public interface SupportsPostRun {

    RunJobActionResponse postRun(final RunJobActionRequest req);

    int getPostRunWeight(final JobRunContext jobRunContext);
}
