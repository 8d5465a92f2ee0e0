/*
 * Carries the parameters of a stop request: the stop type, the jobs and source objects it applies
 * to, and a reason with a description. Setters other than setSourceVids return the same instance
 * so the request can be built in one chain. toString renders every field on its own line.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.Arrays;

public class StopJobRequest implements HasSourceVids {
    private JobRunTask.STOP_TYPE stopType;
    /**
     * Boxed element type, so individual ids may be null; the array is stored as given, without
     * copying.
     */
    private Long[] jobIds;
    private String[] sourceVids;
    private JobRunTask.STOP_REASON reason;
    private String reasonDescription;

    public JobRunTask.STOP_TYPE getStopType() {
        return stopType;
    }

    public StopJobRequest setStopType(JobRunTask.STOP_TYPE stopType) {
        this.stopType = stopType;
        return this;
    }

    public Long[] getJobIds() {
        return jobIds;
    }

    public StopJobRequest setJobIds(Long[] jobIds) {
        this.jobIds = jobIds;
        return this;
    }

    public JobRunTask.STOP_REASON getReason() {
        return reason;
    }

    public StopJobRequest setReason(JobRunTask.STOP_REASON reason) {
        this.reason = reason;
        return this;
    }

    public String getReasonDescription() {
        return reasonDescription;
    }

    public StopJobRequest setReasonDescription(String reasonDescription) {
        this.reasonDescription = reasonDescription;
        return this;
    }

    @Override
    public String[] getSourceVids() {
        return sourceVids;
    }

    /**
     * Returns void to match HasSourceVids, so it cannot be chained with the other setters.
     */
    @Override
    public void setSourceVids(String[] sourceVids) {
        this.sourceVids = sourceVids;
    }

    @Override
    public String toString() {
        // Arrays.toString prints ids and vids element by element; for example, jobIds {3, 8} shows
        // as "[3, 8]" and a null array as "null".
        return "StopJobRequest{\n"
                + "stopType=" + stopType
                + ",\n jobIds=" + Arrays.toString(jobIds)
                + ",\n sourceVids=" + Arrays.toString(sourceVids)
                + ",\n reason=" + reason
                + ",\n reasonDescription=" + reasonDescription
                + "\n}";
    }
}
