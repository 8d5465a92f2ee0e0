/*
 * Wraps the map from source vid to step metadata that CreateExecutionSteps attaches to the run
 * context. The map is kept as passed in, not copied.
 */
package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

import java.util.Map;

public class ExecutionStepState {

	private Map<String, ExecutionStepMetadata> jobObjectToStep;

	public ExecutionStepState(Map<String, ExecutionStepMetadata> jobObjectToStep) {
		this.jobObjectToStep = jobObjectToStep;
	}

	public Map<String, ExecutionStepMetadata> getJobObjectToStep() {
		return jobObjectToStep;
	}

}
