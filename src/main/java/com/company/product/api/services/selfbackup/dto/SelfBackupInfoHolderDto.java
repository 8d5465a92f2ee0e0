/*
 * Returned by getSelfBackupInfo: the settings that applySettings accepts, plus the target rows,
 * the current state, the last-run status and the size of the file indexing data. Its fields mirror
 * ApplySelfBackupSettingsRequest, except that targets come as SelectedBackupRepositoryDto rows
 * instead of an id array.
 */
package com.company.product.api.services.selfbackup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Self-backup settings, targets and state as the remote API shows them. A stored protection
 * password comes back as a placeholder.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SelfBackupInfoHolderDto {
    private boolean allRepositories;
    private int retention;
    private ScheduleDto schedule;
    private String protectionPassword;
    private List<SelectedBackupRepositoryDto> repositories;
    private SelfBackupStateDto state;
    /**
     * Lombok names this getter isHasLastRun.
     */
    private boolean hasLastRun;
    private ApiConstants.CALENDAR_EVENT_LAST_RUN_STATUS lastRunStatus;
    private boolean includeFileIndexingData;
    private long fileIndexingDataSize;
}
