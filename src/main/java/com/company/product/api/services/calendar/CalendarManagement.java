/*
 * Lists calendar events between two dates, either for all items or for one target item.
 */
package com.company.product.api.services.calendar;

import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.ui.api.filter.ListResponse;
import org.joda.time.DateTime;

/**
 * Remote API of CalendarFacade; the facade implements it.
 */
public interface CalendarManagement {

    /**
     * clientTimeOffsetToUtc is a primitive int and must be given. maxEventCount is boxed and may
     * be null.
     */
    ListResponse<CalendarEventDto> getCalendarEvents(DateTime fromDate, DateTime toDate, int clientTimeOffsetToUtc, Integer maxEventCount) throws CalendarManagementException;

    /**
     * The caller supplies the target item's vid, name and current schedules alongside the date
     * range.
     */
    ListResponse<CalendarEventDto> getTargetItemCalendarEvents(String currentTargetItemVid, ScheduleDto[] currentTargetItemSchedules, String currentTargetItemName, DateTime fromDate, DateTime toDate, int clientTimeOffsetToUtc, Integer maxEventCount) throws CalendarManagementException;
}
