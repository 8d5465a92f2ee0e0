/*
 * Base for Oracle RMAN data copy actions that records, on the job execution step, how long a copy
 * took.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.dataCopy;

import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepDataCopyProgressRequest;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyAction;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract data copy.
 */
public abstract class AbstractDataCopyOracleRman extends AbstractJobObjectAction implements DataCopyAction {

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    /**
     * Save duration process.
     */
    protected void saveDataCopyDuration(JobExecutionStep executionStep, DateTime startTime) {
        // Elapsed milliseconds from startTime to now. Joda's Interval throws if startTime is later
        // than the current time.
        Long duration = new Interval(startTime, DateTime.now()).toDurationMillis();
        ReportStepDataCopyProgressRequest report = new ReportStepDataCopyProgressRequest()
                .setJobExecutionStep(executionStep)
                .setDuration(duration);

        // The duration is reported through the job execution step service as data copy progress
        // for the given step.
        jobExecutionStepService.reportStepDataCopyProgress(report);
    }

}
