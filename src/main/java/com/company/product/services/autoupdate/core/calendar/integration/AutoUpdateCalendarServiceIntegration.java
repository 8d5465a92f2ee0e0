/*
 * Adapts the auto-update calendar service to the generic calendar integration contract. Only the
 * schedule queries do real work: both delegate to AutoUpdateCalendarService.calculateFromSchedules
 * with a time window and wrap anything thrown in CalendarServiceException. The running-execution
 * and finished-execution queries always return an empty list or false, so this integration never
 * reports past or in-progress executions.
 */
package com.company.product.services.autoupdate.core.calendar.integration;

import com.company.product.services.autoupdate.core.calendar.AutoUpdateCalendarService;
import com.company.product.services.calendar.core.CalendarServiceException;
import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutoUpdateCalendarServiceIntegration implements CalendarServiceIntegration {

    @Autowired
    private AutoUpdateCalendarService autoUpdateCalendarService;

    @Override
    public List<CalendarEvent> collectFromRunningTargetItemExecutions(int maxEventCount) {
        return Collections.emptyList();
    }

    @Override
    public List<CalendarEvent> calculateFromSchedules(String currentTargetItemVid, List<Schedule> schedules, DateTime fromDate, DateTime toDate, int maxEventCount) throws CalendarServiceException {
        try {
            // Only the time window is passed on; currentTargetItemVid, schedules and maxEventCount
            // are ignored, so the result size is not capped here.
            return autoUpdateCalendarService.calculateFromSchedules(fromDate, toDate);
        } catch (Throwable t) {
            // Catching Throwable means Errors and unchecked exceptions also reach callers as the
            // single checked CalendarServiceException.
            throw new CalendarServiceException(t);
        }

    }

    @Override
    public boolean hasScheduleItemsExecutions() throws CalendarServiceException {
        try {
            DateTime now = new DateTime();
            // Any event between now and 100 years ahead counts as a pending scheduled execution;
            // an empty result gives false.
            return autoUpdateCalendarService.calculateFromSchedules(now, DatetimeUtils.copy(now).plusYears(100)).size() > 0;
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }

    @Override
    public List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate, int maxEventCount) {
        return Collections.emptyList();
    }

    @Override
    public boolean hasFinishedTargetItemExecutions() {
        return false;
    }
}
