/*
 * Links the option, object, container, schedule, action and policy DTOs under one id and type,
 * together with run state, license flags and the editing lock fields that saveJob and
 * getJobForEditing exchange.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A job as the job editor reads and saves it: its options, objects, containers, schedules and,
 * for site recovery, its actions.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobDto {
    private Long id;
    private String name;
    private ApiConstants.JOB_TYPE type;
    private ApiConstants.HvType hvType;
    private ApiConstants.JOB_TARGET_STORAGE_TYPE targetStorageType;
    private JobOptionsDto options;
    private JobObjectDto[] objects;
    private JobContainerDto[] containers;
    private ScheduleDto[] schedules;
    private SiteRecoveryActionDto[] actions;
    private PolicyRuleGroupDto policyRuleGroup;
    private Long[] bandwidthThrottlingRuleIds;
    /**
     * jobPriority is boxed here and also in JobOptionsDto; the two are stored apart, and this
     * class does not reconcile them.
     */
    private Integer jobPriority;
    private boolean scheduleRetention;
    private boolean prioritySchedule;
    private boolean enabled;
    private boolean licensed;
    private Long currentJobExecutionId;
    /**
     * editRunningJob and lockUuid travel with the DTO, matching the flag and uuid that the lock
     * methods of JobManagement take.
     */
    private boolean editRunningJob;
    private String lockUuid;
    private String mergeJobSlot;
    private boolean violatesLicense;
}
