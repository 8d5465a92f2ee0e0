/*
 * Binds one job execution step to the step service, so that transport modes reported for it are
 * passed on together with that step. The isSource flag is handed to the service unchanged, to mark
 * whether the modes are for the source. The listener holds no state beyond the step and the
 * service.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.JobOptions;

import java.util.Set;

public class StepTransportModeListener {
    private JobExecutionStep jobExecutionStep;
    private JobExecutionStepService jobExecutionStepService;

    public StepTransportModeListener(JobExecutionStep jobExecutionStep, JobExecutionStepService jobExecutionStepService) {
        this.jobExecutionStep = jobExecutionStep;
        this.jobExecutionStepService = jobExecutionStepService;
    }

    public void reportTransportModes(Set<JobOptions.TRANSPORTER_MODE> transportModes, boolean isSource) {
        jobExecutionStepService.reportTransportModes(jobExecutionStep, transportModes, isSource);
    }
}
