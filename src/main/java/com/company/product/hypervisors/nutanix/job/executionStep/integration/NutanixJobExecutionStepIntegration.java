/*
 * Spring service that answers, for Nutanix, which logical execution steps belong to a given job
 * type and source item, as required by the JobExecutionStepIntegration contract.
 */
package com.company.product.hypervisors.nutanix.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class NutanixJobExecutionStepIntegration implements JobExecutionStepIntegration{

	@Override
	public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId sourceItem) {

		return null;
	}
}
