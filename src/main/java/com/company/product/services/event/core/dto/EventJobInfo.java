/*
 * Immutable record of the job an event belongs to, built only through the static create methods
 * because the constructor is private. Each factory sets the job id and at most one of the
 * execution id or the schedule name, so no instance ever holds both.
 */
package com.company.product.services.event.core.dto;

import com.company.product.services.core.annotations.N;

/**
 * The job (and optionally its execution or schedule) that an event belongs to.
 */
public class EventJobInfo {
    private final Long jobId;
    private final Long jobExecutionId;
    private final String jobScheduleName;

    private EventJobInfo(Long jobId, @N Long jobExecutionId, @N String jobScheduleName) {
        this.jobId = jobId;
        this.jobExecutionId = jobExecutionId;
        this.jobScheduleName = jobScheduleName;
    }

    public static EventJobInfo create(Long jobId) {
        return new EventJobInfo(jobId, null, null);
    }

    public static EventJobInfo create(Long jobId, @N Long jobExecutionId) {
        return new EventJobInfo(jobId, jobExecutionId, null);
    }

    /**
     * This overload differs from the previous one only by a String second argument, so a bare null
     * literal there is ambiguous and won't compile; callers must cast it.
     */
    public static EventJobInfo create(Long jobId, @N String jobScheduleName) {
        return new EventJobInfo(jobId, null, jobScheduleName);
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public String getJobScheduleName() {
        return jobScheduleName;
    }

    @Override
    public String toString() {
        return "EventJobInfo{" +
                "jobId=" + jobId +
                ", jobExecutionId=" + jobExecutionId +
                ", jobScheduleName='" + jobScheduleName + '\'' +
                '}';
    }
}
