/*
 * Supplies AWS job execution step information, and it defines no logical steps for any job type.
 */
package com.company.product.hypervisors.aws.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AwsJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, HasTypeId hasTypeId) {
        // Returns null, not an empty list, for every job type and every item.
        return null;
    }
}
