/*
 * Provides the Oracle RMAN execution-step integration as a Spring service, but reports no logical
 * steps for any job type or target.
 */
package com.company.product.hypervisors.oraclerman.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class OracleRmanJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId hasTypeId) {
        // Returns null rather than an empty list, and reads neither argument, so callers must
        // handle null.
        return null;
    }
}
