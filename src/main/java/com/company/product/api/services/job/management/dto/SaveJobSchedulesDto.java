/*
 * Request to replace a job's schedules with the given array; the two flags are primitives and read
 * false when not set.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.services.schedule.dto.ScheduleDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SaveJobSchedulesDto {
    private Long jobId;
    private ScheduleDto[] schedules;
    private boolean prioritySchedule;
    private boolean scheduleRetention;
}
