/*
 * Turns repository maintenance activity into calendar events from three sources: executions still
 * running, executions finished within a date range, and runs predicted from each repository's
 * self-heal, verification and space reclaim schedules. All three paths build their base event
 * through toEvent, which sets the event type, the localized title and the repository target, and
 * then add colour and dates. Predicted runs get a length from getEstimateMillis, which is computed
 * once per call from recent succeeded executions. Each public method wraps any Throwable in
 * BackupServiceException, and the class keeps no state beyond its injected services.
 */
package com.company.product.services.backup.core.calendar;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operation.ReloadRepositorySchedulesOperation;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent.COLOR_ID;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent.TYPE;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.schedule.ScheduleConstants.FIRST_DAY_OF_WEEK;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds calendar events for repository maintenance (self-heal, backup verification, space
 * reclaim): running executions, finished executions, and runs projected from the repositories'
 * maintenance schedules. Each event points at its repository.
 */
@Service
public class RepositoryMaintenanceCalendarService {

    /**
     * Assumed length of a maintenance run when there are too few finished ones to average.
     */
    private static final long DEFAULT_ESTIMATED_MILLIS = 3600000L;

    @Autowired
    private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    @Autowired
    private ReloadRepositorySchedulesOperation reloadRepositorySchedulesOperation;

    @Autowired
    private BackupService backupService;

    @Autowired
    private ScheduleCalculationService scheduleCalculationService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    public List<CalendarEvent> collectFromRunningRepoMaintenanceExecution(int maxEventCount) throws BackupServiceException {
        try {
            // The current time is taken once, so every running event in one call shares the same
            // end date.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            List<CalendarEvent> events = new ArrayList<>();
            for (MaintenanceExecution execution : repositoryMaintenanceExecutionService.getRunningExecutions(maxEventCount)) {
                // An execution that has not started yet is placed at its added time. Its end is
                // now, and it is marked as having no actual end.
                events.add(toEvent(execution.getType(), execution.getRepository())
                        .setColorId(COLOR_ID.RUNNING)
                        .setTargetSubVid(InventoryTypeService.toVid(execution))
                        .setStartDate(execution.getStarted() != null ? execution.getStarted() : execution.getAdded())
                        .setEndDate(now)
                        .setHasActualEndDate(false));
            }
            return events;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public List<CalendarEvent> collectFromFinishedRepoMaintenanceExecution(DateTime fromDate, DateTime toDate, int maxEventCount) throws BackupServiceException {
        try {
            List<CalendarEvent> events = new ArrayList<>();
            // The range and the cap are both passed to the execution service. Here, every state
            // other than SUCCEEDED is coloured as FAILED.
            for (MaintenanceExecution execution : repositoryMaintenanceExecutionService.getFinishedExecutions(fromDate, toDate, maxEventCount)) {
                events.add(toEvent(execution.getType(), execution.getRepository())
                        .setColorId(execution.getState() == MaintenanceExecution.STATE.SUCCEEDED ? COLOR_ID.SUCCEEDED : COLOR_ID.FAILED)
                        .setTargetSubVid(InventoryTypeService.toVid(execution))
                        .setStartDate(execution.getStarted())
                        .setEndDate(execution.getFinished())
                        .setHasActualEndDate(true));
            }
            return events;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Runs of the self-heal, verification and space reclaim schedules in the range, at most
     * maxEventCount of them. Each lasts the average of the last finished runs, or an hour.
     */
    public List<CalendarEvent> calculateFromSchedules(DateTime fromDate, DateTime toDate, int maxEventCount) throws BackupServiceException {
        try {
            List<CalendarEvent> events = new ArrayList<>();
            FIRST_DAY_OF_WEEK fdow = DtoHelperService.convertTo(FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
            // One estimate covers every repository and every maintenance type in this call,
            // because the average is not split by type.
            long estimatedMillis = getEstimateMillis();
            for (BackupRepository br : backupService.getAllRepositories()) {
                Map<BackupService.REPO_ACTION, Schedule> schedules = reloadRepositorySchedulesOperation.getSchedulesWithAction(br.getId());
                for (Map.Entry<BackupService.REPO_ACTION, Schedule> entry : schedules.entrySet()) {
                    MaintenanceExecution.TYPE type = toMaintenanceType(entry.getKey());
                    // Actions that do not map to a maintenance type are left out of the calendar.
                    if (type == null) {
                        continue;
                    }
                    Schedule schedule = entry.getValue();
                    // The requested range is shifted into the schedule's own time zone before run
                    // dates are calculated, so the runs are computed in that zone.
                    DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule.resolveTimezone()));
                    for (DateTime runDate : scheduleCalculationService.getRunDateTimes(schedule, fromDate.withZone(tz), toDate.withZone(tz), fdow)) {
                        // The cap is checked before each add, so the list never exceeds
                        // maxEventCount. A cap of zero or less returns an empty list at the first
                        // run. Repositories come in getAllRepositories order, so earlier ones can
                        // use up the whole cap.
                        if (events.size() >= maxEventCount) {
                            return events;
                        }
                        // The end is the start plus the estimate. For example, a run at 02:00 with
                        // a 40-minute estimate ends at 02:40.
                        events.add(toEvent(type, br)
                                .setColorId(COLOR_ID.ENABLED)
                                .setStartDate(runDate)
                                .setEndDate(runDate.plus(estimatedMillis))
                                .setHasActualEndDate(false));
                    }
                }
            }
            return events;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    private static CalendarEvent toEvent(MaintenanceExecution.TYPE type, BackupRepository br) {
        TYPE eventType;
        // Every type other than SELF_HEAL and BACKUP_VERIFICATION falls to the default branch, and
        // the default maps to BR_SPACE_RECLAIM.
        switch (type) {
            case SELF_HEAL:
                eventType = TYPE.BR_SELF_HEAL;
                break;
            case BACKUP_VERIFICATION:
                eventType = TYPE.BR_BACKUP_VERIFICATION;
                break;
            default:
                eventType = TYPE.BR_SPACE_RECLAIM;
        }
        // The title key comes from the lowercased event type. For example, BR_SELF_HEAL gives
        // calendar.event.br_self_heal.title, formatted with the repository name.
        return new CalendarEvent()
                .setType(eventType)
                .setTitle(Lang.get("calendar.event." + eventType.name().toLowerCase() + ".title", br.getName()))
                .setTargetVid(InventoryTypeService.toVid(br));
    }

    private static MaintenanceExecution.TYPE toMaintenanceType(BackupService.REPO_ACTION action) {
        switch (action) {
            case SELF_HEAL:
                return MaintenanceExecution.TYPE.SELF_HEAL;
            case VERIFICATION:
                return MaintenanceExecution.TYPE.BACKUP_VERIFICATION;
            case SPACE_RECLAIM:
                return MaintenanceExecution.TYPE.SPACE_RECLAIM;
            default:
                // A null here tells calculateFromSchedules to skip the schedule.
                return null;
        }
    }

    /**
     * Average length of up to ten of the last succeeded runs.
     */
    private long getEstimateMillis() throws Exception {
        List<MaintenanceExecution> executions = repositoryMaintenanceExecutionService.getSucceededExecutions(10);
        long total = 0;
        int count = 0;
        for (MaintenanceExecution execution : executions) {
            // Runs missing a start or finish time are left out of both the total and the count.
            if (execution.getStarted() != null && execution.getFinished() != null) {
                total += execution.getFinished().getMillis() - execution.getStarted().getMillis();
                count++;
            }
        }
        // The average uses integer division. For example, succeeded runs of 1800000 and 3000000 ms
        // give 2400000. If no run has both timestamps, the default of 3600000 ms is used.
        return count == 0 ? DEFAULT_ESTIMATED_MILLIS : total / count;
    }
}
