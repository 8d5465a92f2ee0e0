/*
 * Holds the JobRunnerThread running an execution, fixed at construction with no setter;
 * getJobRunnerName returns its name, or the text "null" when none was given.
 */
package com.company.product.services.job.jobExecution.model;

import com.company.product.services.job.run.jobRunner.thread.JobRunnerThread;

public class JobExecutionContext {
    private JobRunnerThread jobRunner;

    public JobExecutionContext(JobRunnerThread jobRunner) {
        this.jobRunner = jobRunner;
    }

    public JobRunnerThread getJobRunner() {
        return jobRunner;
    }

    public String getJobRunnerName() {
        return jobRunner != null ? jobRunner.getName() : "null";
    }
}
