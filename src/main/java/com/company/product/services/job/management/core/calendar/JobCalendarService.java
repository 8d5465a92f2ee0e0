/*
 * Turns job executions and job schedules into calendar events of type JOB, each titled with the
 * job name and pointing at the job's vid. Running and finished executions come straight from
 * JobExecutionService, and each of their events also points at its execution. Projected runs are
 * expanded from the schedules by ScheduleCalculationService in each schedule's own time zone, and
 * each lasts an estimate drawn from past succeeded runs. The three public methods each cap how
 * many events they return and wrap any failure in JobCalendarServiceException.
 */
package com.company.product.services.job.management.core.calendar;

import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent.COLOR_ID;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent.TYPE;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.util.schedule.ScheduleConstants.FIRST_DAY_OF_WEEK;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds calendar events for jobs: running executions, finished executions, and runs projected
 * from the job schedules. Each event points at its job.
 */
@Service
public class JobCalendarService {

    /**
     * Assumed length of a run of a job with no succeeded run to average.
     */
    private static final long DEFAULT_ESTIMATED_MILLIS = 3600000L;

    /**
     * Loads every saved Job when projecting scheduled runs.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private JobSchedulingService jobSchedulingService;

    @Autowired
    private ScheduleCalculationService scheduleCalculationService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    /**
     * Read-only transaction; because of noRollbackFor, a failure leaving the method does not mark
     * the transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<CalendarEvent> collectFromRunningJobExecutions(int maxEventCount) throws JobCalendarServiceException {
        try {
            // Taken once before the loop, so every running event in one call ends at the same
            // instant.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            List<CalendarEvent> events = new ArrayList<>();
            // maxEventCount is passed on to the query, so this list is already capped.
            for (JobExecution execution : jobExecutionService.getRunningExecutions(maxEventCount)) {
                // A run that has not started yet uses its added time as the start, and its end is
                // "now" with hasActualEndDate false, because it has not finished.
                events.add(toEvent(execution.getJob())
                        .setColorId(COLOR_ID.RUNNING)
                        .setTargetSubVid(InventoryTypeService.toVid(execution))
                        .setStartDate(execution.getStarted() != null ? execution.getStarted() : execution.getAdded())
                        .setEndDate(now)
                        .setHasActualEndDate(false));
            }
            return events;
        } catch (Throwable t) {
            // Any Throwable, including errors, leaves as JobCalendarServiceException with the
            // original as its cause.
            throw new JobCalendarServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<CalendarEvent> collectFromFinishedJobExecutions(DateTime fromDate, DateTime toDate, int maxEventCount) throws JobCalendarServiceException {
        try {
            List<CalendarEvent> events = new ArrayList<>();
            for (JobExecution execution : jobExecutionService.getFinishedExecutions(fromDate, toDate, maxEventCount)) {
                // Unlike running events, the colour follows the final state and the end is the
                // real finish time.
                events.add(toEvent(execution.getJob())
                        .setColorId(toColorId(execution.getState()))
                        .setTargetSubVid(InventoryTypeService.toVid(execution))
                        .setStartDate(execution.getStarted() != null ? execution.getStarted() : execution.getAdded())
                        .setEndDate(execution.getFinished())
                        .setHasActualEndDate(true));
            }
            return events;
        } catch (Throwable t) {
            throw new JobCalendarServiceException(t);
        }
    }

    /**
     * Runs of the job schedules in the range, at most maxEventCount of them. For the given job the
     * given schedules are used instead of its saved ones, so a job being edited shows its new
     * runs; without a job the given schedules are those of a job not saved yet, whose runs have
     * no title and no vid (the calendar facade names them). Each run lasts the average of the
     * job's last succeeded runs, or an hour.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<CalendarEvent> calculateFromSchedules(@N Job currentJob, @N List<Schedule> currentJobSchedules, DateTime fromDate, DateTime toDate,
                                                      int maxEventCount) throws JobCalendarServiceException {
        try {
            List<CalendarEvent> events = new ArrayList<>();
            // The system's first day of week is converted once and used for every schedule, since
            // it can shift weekly run dates.
            FIRST_DAY_OF_WEEK fdow = DtoHelperService.convertTo(FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
            // The given schedules of an unsaved job are expanded first; if they alone reach
            // maxEventCount, the saved jobs are never read.
            if (currentJob == null && currentJobSchedules != null
                    && !addRuns(events, null, currentJobSchedules, fdow, fromDate, toDate, maxEventCount)) {
                return events;
            }
            // Every saved job is visited in the order gr returns them, and the cap applies across
            // all of them, so later jobs may get no runs.
            List<Job> jobs = gr.getAll(Job.class);
            for (Job job : jobs) {
                // A saved job counts as the one being edited only when the ids match; a null
                // currentJob never matches.
                boolean isCurrent = currentJob != null && job.getId().equals(currentJob.getId());
                // Example: when job 7 is being edited and schedules are given, job 7 uses them;
                // every other job uses its saved schedules from jobSchedulingService.
                List<Schedule> schedules = isCurrent && currentJobSchedules != null ? currentJobSchedules : jobSchedulingService.toSchedules(job);
                // Jobs with no schedules are skipped, so they cost no estimate query.
                if (!schedules.isEmpty() && !addRuns(events, job, schedules, fdow, fromDate, toDate, maxEventCount)) {
                    return events;
                }
            }
            return events;
        } catch (Throwable t) {
            throw new JobCalendarServiceException(t);
        }
    }

    /**
     * Adds the runs of the schedules in the range; false once maxEventCount events are there.
     */
    private boolean addRuns(List<CalendarEvent> events, @N Job job, List<Schedule> schedules, FIRST_DAY_OF_WEEK fdow, DateTime fromDate,
                            DateTime toDate, int maxEventCount) throws Exception {
        // The colour is decided per job: an unsaved job counts as enabled, and a null enabled
        // state counts as disabled.
        COLOR_ID colorId = job == null || Boolean.TRUE.equals(job.getEnabledState()) ? COLOR_ID.ENABLED : COLOR_ID.DISABLED;
        // Computed once per job, so all its runs get the same length; an unsaved job has no
        // history and gets one hour.
        long estimatedMillis = job == null ? DEFAULT_ESTIMATED_MILLIS : getEstimateMillis(job);
        for (Schedule schedule : schedules) {
            // Moving the range into the schedule's zone keeps the same instants but lets run times
            // be worked out in the schedule's own clock.
            DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule.resolveTimezone()));
            for (DateTime runDate : scheduleCalculationService.getRunDateTimes(schedule, fromDate.withZone(tz), toDate.withZone(tz), fdow)) {
                // The check comes before the add. Example: maxEventCount 2 and three runs gives
                // two events, then false; maxEventCount 0 returns false with nothing added.
                if (events.size() >= maxEventCount) {
                    return false;
                }
                // An unsaved job has no title or vid, so its events carry only the type.
                events.add((job == null ? new CalendarEvent().setType(TYPE.JOB) : toEvent(job))
                        .setColorId(colorId)
                        .setStartDate(runDate)
                        .setEndDate(runDate.plus(estimatedMillis))
                        .setHasActualEndDate(false));
            }
        }
        return true;
    }

    /**
     * Shared base for all three event kinds; callers add colour and dates.
     */
    private static CalendarEvent toEvent(Job job) {
        return new CalendarEvent()
                .setType(TYPE.JOB)
                .setTitle(job.getName())
                .setTargetVid(InventoryTypeService.toVid(job));
    }

    /**
     * A null state and any state not listed below count as FAILED.
     */
    private static COLOR_ID toColorId(JobExecution.STATE state) {
        if (state == null) {
            return COLOR_ID.FAILED;
        }
        switch (state) {
            case SUCCEEDED:
                return COLOR_ID.SUCCEEDED;
            case STOPPED:
                return COLOR_ID.STOPPED;
            // CREATED shares the running colour, since such an execution is not finished yet.
            case CREATED:
            case RUNNING:
                return COLOR_ID.RUNNING;
            default:
                return COLOR_ID.FAILED;
        }
    }

    /**
     * Average length of up to ten of the job's last succeeded runs.
     */
    private long getEstimateMillis(Job job) throws Exception {
        // The sum uses long milliseconds, so ten long runs cannot overflow.
        long total = 0;
        int count = 0;
        // At most the ten latest succeeded executions, as returned by jobExecutionService.
        for (JobExecution execution : jobExecutionService.getSucceededExecutions(job, 10)) {
            // An execution missing either time is skipped and not counted, so it does not pull the
            // average down.
            if (execution.getStarted() != null && execution.getFinished() != null) {
                total += execution.getFinished().getMillis() - execution.getStarted().getMillis();
                count++;
            }
        }
        // Example: runs of 10, 20 and 30 minutes sum to 3600000 ms, and 3600000 / 3 gives 1200000
        // ms, which is 20 minutes; with none counted, one hour is used.
        return count == 0 ? DEFAULT_ESTIMATED_MILLIS : total / count;
    }
}
