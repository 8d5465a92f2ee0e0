/*
 * Adapts the self-backup calendar service to the calendar integration contract. The collect and
 * calculate methods delegate to SelfBackupCalendarService. They rewrap any Throwable, including
 * its SelfBackupCalendarServiceException, in CalendarServiceException. The two has-methods report
 * whether finished executions exist, by counting stored records, and whether the schedule yields
 * any upcoming run, by probing growing time windows.
 */
package com.company.product.services.selfbackup.core.calendar.integration;

import com.company.product.services.calendar.core.CalendarServiceException;
import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.selfbackup.core.calendar.SelfBackupCalendarService;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SelfBackupCalendarServiceIntegration implements CalendarServiceIntegration {

    @Autowired
    private SelfBackupCalendarService selfBackupCalendarService;

    @Autowired
    private GenericResolver gr;

    @Override
    public List<CalendarEvent> collectFromRunningTargetItemExecutions(int maxEventCount) throws CalendarServiceException {
        try {
            return selfBackupCalendarService.collectFromRunningSelfBackupExecution(maxEventCount);
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }

    @Override
    public List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate, int maxEventCount) throws
            CalendarServiceException {
        try {
            return selfBackupCalendarService.collectFromFinishedSelfBackupExecution(fromDate, toDate, maxEventCount);
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }

    /**
     * Counts SelfBackupExecution records whose finished property is not null and returns true when
     * the count is positive. In multitenancy mode it returns false up front, which matches the
     * empty lists the other methods return there.
     */
    @Override
    public boolean hasFinishedTargetItemExecutions() throws CalendarServiceException {
        try {
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                // self-backup is NOT supported in multitenancy mode
                return false;
            }

            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("finished", FilterCriterion.TYPE.NOT_NULL));
            return gr.getInstanceCount(SelfBackupExecution.class, Filter.create().setCriteria(cris)).intValue() > 0;
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }

    /**
     * Delegates the range and the cap to the calendar service, which reads the schedule from the
     * stored self-backup options.
     */
    @Override
    public List<CalendarEvent> calculateFromSchedules(@N String currentTargetItemVid, @N List<Schedule> schedules, DateTime fromDate, DateTime toDate,
                                                      int maxEventCount) throws CalendarServiceException {
        try {
            return selfBackupCalendarService.calculateFromSchedules(fromDate, toDate, maxEventCount);
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }

    /**
     * Asks for a single projected event in windows of one week, one month and one year from now,
     * and stops at the first window that returns one. A schedule with no run within a year reports
     * false. So does multitenancy mode, where every call returns an empty list.
     */
    @Override
    public boolean hasScheduleItemsExecutions() throws CalendarServiceException {
        try {
            DateTime now = new DateTime();
            return (selfBackupCalendarService.calculateFromSchedules(now, DatetimeUtils.copy(now).plusWeeks(1), 1).size() > 0) ||
                    (selfBackupCalendarService.calculateFromSchedules(now, DatetimeUtils.copy(now).plusMonths(1), 1).size() > 0) ||
                    (selfBackupCalendarService.calculateFromSchedules(now, DatetimeUtils.copy(now).plusYears(1), 1).size() > 0);
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }
}
