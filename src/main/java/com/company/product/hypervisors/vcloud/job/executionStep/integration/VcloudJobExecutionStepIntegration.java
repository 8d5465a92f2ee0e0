/*
 * Hooks vCloud into job execution step integration, yet getLogicalSteps returns null for every job
 * type and item, so callers get null rather than an empty list.
 */
package com.company.product.hypervisors.vcloud.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class VcloudJobExecutionStepIntegration implements JobExecutionStepIntegration {
	@Override
	public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId hasTypeId) {
		return null;
	}
}
