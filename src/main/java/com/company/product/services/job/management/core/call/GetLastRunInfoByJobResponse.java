/*
 * Reports a job's last run: the schedule used, whether the job's own retention setting applied,
 * and a custom keep-savepoint count and type. Setters return this for chaining.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

public class GetLastRunInfoByJobResponse {
    /**
     * Boxed Long, so it stays null until set.
     */
    private Long lastRunScheduleId;
    private boolean lastRunUseJobRetentionSetting;
    /**
     * Stays null until set, which differs from 0 for a reader.
     */
    private Integer lastRunCustomKeepSavepointCount;
    private JobScheduleConstants.CustomKeepSavepointType lastRunCustomKeepSavepointType;

    public GetLastRunInfoByJobResponse setLastRunScheduleId(Long lastRunScheduleId) {
        this.lastRunScheduleId = lastRunScheduleId;
        return this;
    }

    public GetLastRunInfoByJobResponse setLastRunUseJobRetentionSetting(boolean lastRunUseJobRetentionSetting) {
        this.lastRunUseJobRetentionSetting = lastRunUseJobRetentionSetting;
        return this;
    }

    public GetLastRunInfoByJobResponse setLastRunCustomKeepSavepointCount(Integer lastRunCustomKeepSavepointCount) {
        this.lastRunCustomKeepSavepointCount = lastRunCustomKeepSavepointCount;
        return this;
    }

    public GetLastRunInfoByJobResponse setLastRunCustomKeepSavepointType(JobScheduleConstants.CustomKeepSavepointType lastRunCustomKeepSavepointType) {
        this.lastRunCustomKeepSavepointType = lastRunCustomKeepSavepointType;
        return this;
    }

    public Long getLastRunScheduleId() {
        return lastRunScheduleId;
    }

    public boolean isLastRunUseJobRetentionSetting() {
        return lastRunUseJobRetentionSetting;
    }

    public Integer getLastRunCustomKeepSavepointCount() {
        return lastRunCustomKeepSavepointCount;
    }

    public JobScheduleConstants.CustomKeepSavepointType getLastRunCustomKeepSavepointType() {
        return lastRunCustomKeepSavepointType;
    }
}
