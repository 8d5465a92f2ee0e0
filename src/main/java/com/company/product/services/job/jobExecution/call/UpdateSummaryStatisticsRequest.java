/*
 * Mutable carrier for updating one JobExecution's summary figures with a duration and a speed.
 * Both are boxed Longs that stay null until set. Each setter returns this for chaining, and no
 * units or ranges are enforced.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.jobExecution.model.JobExecution;

public class UpdateSummaryStatisticsRequest {
    private JobExecution jobExecution;
    private Long duration;
    private Long speed;

    public JobExecution getJobExecution() {
        return jobExecution;
    }

    public UpdateSummaryStatisticsRequest setJobExecution(JobExecution jobExecution) {
        this.jobExecution = jobExecution;
        return this;
    }

    public Long getDuration() {
        return duration;
    }

    public UpdateSummaryStatisticsRequest setDuration(Long duration) {
        this.duration = duration;
        return this;
    }

    public Long getSpeed() {
        return speed;
    }

    public UpdateSummaryStatisticsRequest setSpeed(Long speed) {
        this.speed = speed;
        return this;
    }
}
