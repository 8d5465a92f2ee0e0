/*
 * Bundles everything applySettings needs into one object. Primitive fields read as 0 or false when
 * unset, and repositoryIds is a primitive long array, unlike the Long array in StartBackupRequest.
 */
package com.company.product.api.services.selfbackup.dto;

import com.company.product.api.services.schedule.dto.ScheduleDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * New self-backup settings: schedule, retention, targets and protection password.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ApplySelfBackupSettingsRequest {
    private ScheduleDto schedule;
    private int retention;
    private boolean allRepositories;
    private long[] repositoryIds;
    private String protectionPassword;
    private boolean includeFileIndexingData;
}
