/*
 * Contract that maps a job type and a source object to the list of logical steps for that job.
 */
package com.company.product.services.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

public interface JobExecutionStepIntegration {
    List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId source);
}
