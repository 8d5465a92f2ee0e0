/*
 * Counters of a subgroup of a job group, kept in a chainable bean. The inc methods add to the
 * current value rather than replace it, so a caller can fold counts from several jobs into one
 * subgroup.
 */
package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Counters of a subgroup of a job group.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SubgroupInfoDto {
    private Long id;
    private String name;
    private GroupInfoDto.STATUS status;
    private boolean hasLastRun;
    private int jobCount;
    private int vmCount;
    private int jobRunningCount;
    private int jobFailedCount;
    private int jobStoppedCount;

    public SubgroupInfoDto incVmCount(Integer count) {
        // Null counts as 0, so incVmCount(null) leaves vmCount unchanged; the other inc methods
        // take int and never get null.
        vmCount += count == null ? 0 : count;
        return this;
    }

    public SubgroupInfoDto incJobRunningCount(int count) {
        jobRunningCount += count;
        return this;
    }

    public SubgroupInfoDto incJobFailedCount(int count) {
        jobFailedCount += count;
        return this;
    }

    public SubgroupInfoDto incJobStoppedCount(int count) {
        jobStoppedCount += count;
        return this;
    }
}
