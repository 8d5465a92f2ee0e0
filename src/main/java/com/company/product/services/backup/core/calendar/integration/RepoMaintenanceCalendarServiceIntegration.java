/*
 * Adapts repository maintenance executions to the calendar integration contract. Each method
 * delegates to RepositoryMaintenanceCalendarService or to the generic resolver. Any Throwable,
 * errors included, is wrapped in CalendarServiceException, so callers handle a single checked
 * failure type. Finished and running events come from recorded maintenance executions, while
 * planned events are calculated by the maintenance calendar service from its own schedules. The
 * two boolean probes let a caller ask whether this source has anything to show before it collects
 * events.
 */
package com.company.product.services.backup.core.calendar.integration;

import com.company.product.services.backup.core.calendar.RepositoryMaintenanceCalendarService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.calendar.core.CalendarServiceException;
import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RepoMaintenanceCalendarServiceIntegration implements CalendarServiceIntegration {

    @Autowired
    private RepositoryMaintenanceCalendarService repositoryMaintenanceCalendarService;

    @Autowired
    private GenericResolver gr;

    @Override
    public List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate, int maxEventCount) throws CalendarServiceException {
        try {
            return repositoryMaintenanceCalendarService.collectFromFinishedRepoMaintenanceExecution(fromDate, toDate, maxEventCount);
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }

    @Override
    public boolean hasFinishedTargetItemExecutions() throws CalendarServiceException {
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("finished", FilterCriterion.TYPE.NOT_NULL));
            // Counts MaintenanceExecution records whose finished field is not null, so a count
            // above zero means at least one execution has completed.
            return gr.getInstanceCount(MaintenanceExecution.class, Filter.create().setCriteria(cris)).intValue() > 0;
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }

    @Override
    public List<CalendarEvent> collectFromRunningTargetItemExecutions(int maxEventCount) throws CalendarServiceException {
        try {
            return repositoryMaintenanceCalendarService.collectFromRunningRepoMaintenanceExecution(maxEventCount);
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }

    @Override
    public List<CalendarEvent> calculateFromSchedules(@N String currentTargetItemVid, @N List<Schedule> schedules, DateTime fromDate, DateTime toDate, int maxEventCount) throws CalendarServiceException {
        try {
            // The target item vid and the schedule list passed in are not used. Only the time
            // window and the event limit reach the maintenance service, which works from its own
            // schedules.
            return repositoryMaintenanceCalendarService.calculateFromSchedules(fromDate, toDate, maxEventCount);
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }

    @Override
    public boolean hasScheduleItemsExecutions() throws CalendarServiceException {
        try {
            DateTime now = new DateTime();
            // Asks for at most one event in each of three windows starting now: one week, one
            // month and one year. Short-circuit OR stops at the first window that returns
            // anything, so the wider windows are only calculated when the narrower ones come back
            // empty.
            return repositoryMaintenanceCalendarService.calculateFromSchedules(now, DatetimeUtils.copy(now).plusWeeks(1), 1).size() > 0
                    || repositoryMaintenanceCalendarService.calculateFromSchedules(now, DatetimeUtils.copy(now).plusMonths(1), 1).size() > 0
                    || repositoryMaintenanceCalendarService.calculateFromSchedules(now, DatetimeUtils.copy(now).plusYears(1), 1).size() > 0;
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }
}
