/*
 * Mutable carrier pairing a JobExecution with the STATE it should end in. Each setter returns the
 * same instance so both values can be set in one chained expression.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.jobExecution.model.JobExecution;

public class FinishJobExecutionRequest {
    private JobExecution jobExecution;
    private JobExecution.STATE state;

    public JobExecution getJobExecution() {
        return jobExecution;
    }

    public FinishJobExecutionRequest setJobExecution(JobExecution jobExecution) {
        this.jobExecution = jobExecution;
        return this;
    }

    public JobExecution.STATE getState() {
        return state;
    }

    public FinishJobExecutionRequest setState(JobExecution.STATE state) {
        this.state = state;
        return this;
    }

}
