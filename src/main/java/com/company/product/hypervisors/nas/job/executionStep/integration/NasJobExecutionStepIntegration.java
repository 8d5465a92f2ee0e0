/*
 * Supplies no logical execution steps for NAS jobs.
 */
package com.company.product.hypervisors.nas.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class NasJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, HasTypeId hasTypeId) {
        // The switch has only a default branch, so every job type gets null rather than an empty
        // list, and callers must handle null.
        switch (type) {
            default:
                return null;
        }
    }

}
