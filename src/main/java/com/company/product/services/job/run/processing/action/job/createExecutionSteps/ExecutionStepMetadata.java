/*
 * Describes one created execution step: its id, the source it covers, whether it should run, be
 * skipped or fail, and a priority. CreateExecutionSteps sets the priority to the source's position
 * in execution order. Only the run type can change after construction.
 */
package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

public class ExecutionStepMetadata {

	public enum RUN_TYPE {
		RUN,
		SKIP,
		FAIL
	}

	private Integer priority;

	private Long executionStepId;

	private SourceObjectInfo srcInfo;

	private RUN_TYPE runType;

	public ExecutionStepMetadata(Long executionStepId, SourceObjectInfo srcInfo, RUN_TYPE runType, Integer priority) {
		this.executionStepId = executionStepId;
		this.srcInfo = srcInfo;
		this.runType = runType;
		this.priority = priority;
	}

	public Integer getPriority() {
		return priority;
	}

	public Long getExecutionStepId() {
		return executionStepId;
	}

	public SourceObjectInfo getSrcInfo() {
		return srcInfo;
	}

	public RUN_TYPE getRunType() {
		return runType;
	}

	/**
	 * Returns this so that updates to the run type can be chained.
	 */
	public ExecutionStepMetadata setRunType(RUN_TYPE runType) {
		this.runType = runType;
		return this;
	}
}
