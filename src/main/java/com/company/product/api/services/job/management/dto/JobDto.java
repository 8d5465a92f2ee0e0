package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobDto {
    private SiteRecoveryActionDto[] actions;
    private Long[] bandwidthThrottlingRuleIds;
    private String containers;
    private String hvType;
    private Long id;
    private Long jobId;
    private Integer jobPriority;
    private String name;
    private JobObjectDto[] objects;
    private JobOptionsDto options;
    private String retentionPolicy;
    private ScheduleDto[] schedules;
    private ApiConstants.JOB_TARGET_STORAGE_TYPE targetStorageType;
    private ApiConstants.JOB_TYPE type;
    private boolean prioritySchedule;
    private boolean scheduleRetention;
    private Long currentJobExecutionId;
    private String editRunningJob;
    private String lockUuid;
    private String mergeJobSlot;
    private String violatesLicense;
}
