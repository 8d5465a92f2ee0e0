/*
 * Request naming a repository and a calendar event type whose maintenance info is wanted. Lombok
 * supplies getters and chained setters.
 */
package com.company.product.api.services.backup.dto;

import com.company.product.api.services.calendar.dto.CalendarEventDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CollectRepoMaintenanceInfoRequestDto {
    private Long repositoryId;
    private CalendarEventDto.TYPE calendarEventType;
}
