/*
 * Mutable record of one job speed sample: a timestamp, the job id and name, and a speed value.
 * Each setter returns this, so a sample can be built in one chained expression.
 */
package com.company.product.services.job.summary.facade.dto;

import org.joda.time.DateTime;

public class JobSpeedInfoDto {
    private DateTime date;

    private Long jobId;

    private String jobName;

    /**
     * Boxed, so null can stand for a speed that was never set.
     */
    private Long speed;

    public DateTime getDate() {
        return date;
    }

    public Long getJobId() {
        return jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public Long getSpeed() {
        return speed;
    }

    public JobSpeedInfoDto setDate(DateTime date) {
        this.date = date;
        return this;
    }

    public JobSpeedInfoDto setJobId(Long jobId) {
        this.jobId = jobId;
        return this;
    }

    public JobSpeedInfoDto setJobName(String jobName) {
        this.jobName = jobName;
        return this;
    }

    public JobSpeedInfoDto setSpeed(Long speed) {
        this.speed = speed;
        return this;
    }
}
