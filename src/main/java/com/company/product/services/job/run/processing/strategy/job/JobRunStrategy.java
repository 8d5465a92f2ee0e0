/*
 * Contract for a job-level strategy. It returns the actions to run for a job run context, and it
 * receives job messages posted during that run.
 */
package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;

public interface JobRunStrategy {

    GetJobActionsResponse getJobActions(final JobRunContext jobRunContext);

    void postMessage(final JobRunContext jobRunContext, final CommonConstants.JOB_MESSAGE message);
}
