/*
 * Defines the contract a calendar integration implements to produce CalendarEvent lists from
 * finished target item executions in a date range, from running ones, and from schedules over a
 * date range, each list capped by a limit. Two boolean queries report whether finished executions
 * or schedule item executions exist, and every method may fail with CalendarServiceException.
 */
package com.company.product.services.calendar.core.integration;

import com.company.product.services.calendar.core.CalendarServiceException;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.List;

import org.joda.time.DateTime;

public interface CalendarServiceIntegration {

    enum TYPE {
        JOB, AUTO_UPDATE, REPO_MAINTENANCE, SELF_BACKUP;
    }

    List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime startDate, DateTime endDate, int limit)
            throws CalendarServiceException;

    boolean hasFinishedTargetItemExecutions() throws CalendarServiceException;

    List<CalendarEvent> collectFromRunningTargetItemExecutions(int limit) throws CalendarServiceException;

    List<CalendarEvent> calculateFromSchedules(@N String name, @N List<Schedule> schedules, DateTime startDate, DateTime endDate,
            int limit) throws CalendarServiceException;

    boolean hasScheduleItemsExecutions() throws CalendarServiceException;

}
