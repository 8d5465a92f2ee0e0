/*
 * Bridges the calendar service to job data by implementing its integration interface: finished and
 * running executions and schedule-based events are delegated to JobCalendarService, and the
 * existence check for finished executions is counted directly through the resolver. Every method
 * wraps any Throwable, including runtime exceptions and errors, into CalendarServiceException, so
 * callers handle a single checked exception type. The only state is the two injected
 * collaborators, and no call order is required.
 */
package com.company.product.services.job.management.core.calendar.integration;

import com.company.product.services.calendar.core.CalendarServiceException;
import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.calendar.JobCalendarService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobCalendarServiceIntegration implements CalendarServiceIntegration {
    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobCalendarService jobCalendarService;

    @Override
    public List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate, int maxEventCount)
            throws CalendarServiceException {
        // Catching Throwable rather than Exception means even an Error from the delegate reaches
        // the caller as a CalendarServiceException.
        try {
            return jobCalendarService.collectFromFinishedJobExecutions(fromDate, toDate, maxEventCount);
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }

    @Override
    public boolean hasFinishedTargetItemExecutions() throws CalendarServiceException {
        try {
            // Counts JobExecution rows whose finished field is non-null, so a single finished
            // execution makes the result true.
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("finished", FilterCriterion.TYPE.NOT_NULL));
            return gr.getInstanceCount(JobExecution.class, Filter.create().setCriteria(cris)) > 0;
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }

    @Override
    public List<CalendarEvent> collectFromRunningTargetItemExecutions(int maxEventCount) throws CalendarServiceException {
        try {
            return jobCalendarService.collectFromRunningJobExecutions(maxEventCount);
        } catch (Throwable t) {
            throw new CalendarServiceException(t);
        }
    }

    @Override
    public List<CalendarEvent> calculateFromSchedules(@N String currentTargetItemVid, @N List<Schedule> currentJobSchedules,
                                                      DateTime fromDate, DateTime toDate, int maxEventCount) throws CalendarServiceException {
        try {
            // The resolved item is cast to Job; if the vid resolves to another type, the
            // ClassCastException is caught below and wrapped like any other failure.
            Job job = (Job) InventoryUtils.get(gr, currentTargetItemVid);
            return jobCalendarService.calculateFromSchedules(job, currentJobSchedules, fromDate, toDate, maxEventCount);
        } catch (Throwable e) {
            throw new CalendarServiceException(e);
        }
    }

    @Override
    public boolean hasScheduleItemsExecutions() throws CalendarServiceException {
        try {
            final DateTime now = new DateTime();
            // Checks three nested windows starting now (one week, one month, one year), each
            // asking for at most one event with no job and no schedules; the || short-circuits, so
            // the wider windows are only computed when the narrower ones return nothing.
            return jobCalendarService.calculateFromSchedules(null, null, now, DatetimeUtils.copy(now).plusWeeks(1), 1).size() > 0 ||
                    jobCalendarService.calculateFromSchedules(null, null, now, DatetimeUtils.copy(now).plusMonths(1), 1).size() > 0 ||
                    jobCalendarService.calculateFromSchedules(null, null, now, DatetimeUtils.copy(now).plusYears(1), 1).size() > 0;
        } catch (Throwable e) {
            throw new CalendarServiceException(e);
        }
    }
}
