/*
 * Spring service implementing JobExecutionStepIntegration. Its getLogicalSteps returns null for
 * every job type and source, so callers using this bean must expect null.
 */
package com.company.product.services.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DefaultJobExecutionStepIntegration implements JobExecutionStepIntegration{
    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId source) {
        return null;
    }
}
