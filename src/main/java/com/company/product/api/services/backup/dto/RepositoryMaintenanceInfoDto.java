/*
 * Response describing one repository maintenance event. Chained setters let the server fill it in
 * one expression.
 */
package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.calendar.dto.CalendarEventDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A repository maintenance calendar event: the repository and the status of its last run.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RepositoryMaintenanceInfoDto {
    private BackupRepositoryDto backupRepository;
    private CalendarEventDto.TYPE type;
    /**
     * The field name is used as spelled. Lombok derives isHasLastRunMaintenace and
     * setHasLastRunMaintenace from it, so renaming the field changes both accessor names.
     */
    private boolean hasLastRunMaintenace;
    private ApiConstants.CALENDAR_EVENT_LAST_RUN_STATUS lastRunStatus;
}
