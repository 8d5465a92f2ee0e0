/*
 * Turns self-backup executions and the self-backup schedule into calendar events of type
 * SELF_BACKUP: running executions, finished executions in a date range, and future runs projected
 * from the stored daily schedule. Each public method returns an empty list when multitenancy mode
 * is enabled. Each public method also wraps any Throwable in SelfBackupCalendarServiceException.
 * Projected runs get their end date from getEstimateMillis, which averages past succeeded
 * durations. Finished runs get a color that getColorID picks from their state.
 */
package com.company.product.services.selfbackup.core.calendar;

import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent.COLOR_ID;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent.TYPE;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.execution.SelfBackupExecutionService;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.util.schedule.ScheduleConstants.FIRST_DAY_OF_WEEK;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SelfBackupCalendarService {

    @Autowired
    private ScheduleCalculationService scheduleCalculationService;

    @Autowired
    private SelfBackupService selfBackupService;

    @Autowired
    private SelfBackupExecutionService selfBackupExecutionService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    /**
     * Builds one event per running execution that is returned for maxEventCount. Each event starts
     * at the execution's start time and ends at the current time, and it is flagged as having no
     * actual end date.
     */
    public List<CalendarEvent> collectFromRunningSelfBackupExecution(int maxEventCount) throws SelfBackupCalendarServiceException {
        try {
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                // self-backup is NOT supported in multitenancy mode
                return Collections.emptyList();
            }

            // Read once before the loop, so every running event built in this call shares the same
            // end instant.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            List<SelfBackupExecution> selfBackupExecutions = selfBackupExecutionService.getRunningExecutions(maxEventCount);
            List<CalendarEvent> calendarEvents = new ArrayList<>(selfBackupExecutions.size());
            for (SelfBackupExecution selfBackupExecution : selfBackupExecutions) {
                CalendarEvent eventDto = new CalendarEvent()
                        .setType(TYPE.SELF_BACKUP)
                        .setTitle(Lang.get("calendar.event.selfbackup.title"))
                        .setColorId(COLOR_ID.RUNNING)
                        .setStartDate(selfBackupExecution.getStarted())
                        .setEndDate(now)
                        .setHasActualEndDate(false);
                calendarEvents.add(eventDto);
            }
            return calendarEvents;
        } catch (Throwable t) {
            throw new SelfBackupCalendarServiceException(t);
        }
    }

    /**
     * Builds one event per finished execution in the range, using its real start and finish times
     * and a color chosen from its state. A state that getColorID does not handle makes it throw,
     * and that fails the whole call instead of skipping the one event.
     */
    public List<CalendarEvent> collectFromFinishedSelfBackupExecution(DateTime fromDate, DateTime toDate, int maxEventCount) throws
            SelfBackupCalendarServiceException {
        try {
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                // self-backup is NOT supported in multitenancy mode
                return Collections.emptyList();
            }

            List<SelfBackupExecution> selfBackupExecutions = selfBackupExecutionService.getFinishedExecutions(fromDate, toDate, maxEventCount);
            List<CalendarEvent> calendarEvents = new ArrayList<>(selfBackupExecutions.size());
            for (SelfBackupExecution selfBackupExecution : selfBackupExecutions) {
                CalendarEvent eventDto = new CalendarEvent()
                        .setType(TYPE.SELF_BACKUP)
                        .setTitle(Lang.get("calendar.event.selfbackup.title"))
                        .setColorId(getColorID(selfBackupExecution.getState()))
                        .setTargetVid(InventoryTypeService.toVid(selfBackupExecution))
                        .setStartDate(selfBackupExecution.getStarted())
                        .setEndDate(selfBackupExecution.getFinished())
                        .setHasActualEndDate(true);
                calendarEvents.add(eventDto);
            }
            return calendarEvents;
        } catch (Throwable t) {
            throw new SelfBackupCalendarServiceException(t);
        }
    }

    /**
     * Projects future runs from the stored self-backup options and returns at most maxEventCount
     * events. Each event lasts the estimated duration.
     */
    public List<CalendarEvent> calculateFromSchedules(DateTime fromDate, DateTime toDate, int maxEventCount)
            throws SelfBackupCalendarServiceException {
        try {
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                // self-backup is NOT supported in multitenancy mode
                return Collections.emptyList();
            }

            List<CalendarEvent> calendarEvents = new ArrayList<>();
            SelfBackupOptions selfBackupOptions = selfBackupService.getSelfBackupOptions();
            // The schedule is parsed from the daily schedule string in the options and anchored to
            // the last scheduled run attempt as its reference time.
            Schedule selfBackupSchedule = ScheduleUtils.fromDailyScheduleString(selfBackupOptions.getSchedule())
                    .setReferenceTime(selfBackupOptions.getLastScheduledRunAttempt());
            // Moves the range bounds into the schedule's own time zone. Joda withZone keeps the
            // instants, so only the zone used for calculating run times changes.
            DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(selfBackupSchedule.resolveTimezone()));
            List<DateTime> runDates  = scheduleCalculationService.getRunDateTimes(selfBackupSchedule,
                                                                                             fromDate.withZone(tz),
                                                                                             toDate.withZone(tz),
                                                                                             DtoHelperService.<FIRST_DAY_OF_WEEK> convertTo
                        (FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek()));
            // Computed once before the loop, because the estimate queries past executions and is
            // the same for every projected run.
            long estimatedMillis = getEstimateMillis();
            for (DateTime runDate : runDates) {
                // The cap is checked before adding. With maxEventCount 3 and five run dates, three
                // events are returned. A value of 0 returns an empty list at the first run date,
                // and a negative value never matches, so every run date becomes an event.
                if (calendarEvents.size() == maxEventCount) {
                    return calendarEvents;
                }
                CalendarEvent eventDto = new CalendarEvent()
                        .setType(TYPE.SELF_BACKUP)
                        .setTitle(Lang.get("calendar.event.selfbackup.title"))
                        .setColorId(COLOR_ID.RUNNING)
                        .setTargetVid(null)
                        .setStartDate(runDate)
                        .setEndDate(runDate.plus(estimatedMillis))
                        .setHasActualEndDate(false);
                calendarEvents.add(eventDto);
            }
            return calendarEvents;
        } catch (Throwable t) {
            throw new SelfBackupCalendarServiceException(t);
        }
    }

    /**
     * Sizes projected events from the durations of succeeded executions when more than one is
     * returned. It sums finished minus started over every execution except the last one in the
     * list, then divides by the list size minus one. An execution lacking either timestamp adds
     * nothing but still counts in the divisor. For example, executions taking 10 and 20 minutes
     * followed by a third give (10 + 20) / 2 = 15 minutes.
     */
    private long getEstimateMillis() throws SelfBackupCalendarServiceException {
        // one hour unless enough succeeded executions are available
        long estimatedMillis = 3600000L;
        try {
            List<SelfBackupExecution> executions = selfBackupExecutionService.getSucceededExecutions(11);
            if (executions.size() > 1) {
                long totalTime = 0;
                for (int i = 0; i < executions.size() - 1; i++) {
                    SelfBackupExecution execution = executions.get(i);
                    if (execution.getFinished() != null && execution.getStarted() != null) {
                        totalTime += (execution.getFinished().getMillis() - execution.getStarted().getMillis());
                    }
                }
                estimatedMillis = totalTime / (executions.size() - 1);
            }
            return estimatedMillis;
        } catch (Throwable t) {
            throw new SelfBackupCalendarServiceException(t);
        }
    }

    /**
     * Maps an execution state to an event color, and RUNNING and CREATED share ENABLED. Any other
     * state falls out of the switch and raises FeatureNotSupportedException, which the calling
     * method wraps.
     */
    private COLOR_ID getColorID(SelfBackupExecution.STATE state) {
        switch (state) {
            case SUCCEEDED:
                return COLOR_ID.SUCCEEDED;
            case RUNNING:
            case CREATED:
                return COLOR_ID.ENABLED;
            case FAILED:
                return COLOR_ID.FAILED;
            case STOPPED:
                return COLOR_ID.STOPPED;
        }
        throw new FeatureNotSupportedException("Unsupported self-backup state: " + state);
    }
}
