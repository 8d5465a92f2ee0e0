/*
 * Plugs a physical-machine variant into the job execution step integration as a Spring service
 * whose getLogicalSteps returns null for every job type and entity.
 */
package com.company.product.hypervisors.physical.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PhysicalJobExecutionStepIntegration implements JobExecutionStepIntegration {

   @Override
   public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId entity) {
      // Callers get null, not an empty list.
      return null;
   }

}
