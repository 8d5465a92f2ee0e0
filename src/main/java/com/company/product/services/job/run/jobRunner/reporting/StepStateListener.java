/*
 * Declares the callbacks through which a running step reports its execution state and its list of
 * logical steps; the logical-step callback returns a boolean.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.services.job.executionStep.model.JobExecutionStep;

import java.util.List;

public abstract class StepStateListener {

    public abstract void reportJobObjectState(JobExecutionStep.STATE state);

    public abstract boolean reportJobObjectLogicalStep(List<LogicalStepInfo> logicalStepsInfo);
}
