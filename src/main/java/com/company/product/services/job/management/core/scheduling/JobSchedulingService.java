/*
 * Registers job schedules with the schedule service and queues job runs when they fire.
 * scheduleRuns drops a job's earlier registrations and adds one entry per time based schedule.
 * Each entry's callback stores the next run time and queues a run with an optional end-of-window
 * deadline. scheduleTriggeredRun handles schedules triggered by another job: it either queues a
 * run at once or stores nextTriggeredRun and registers a one-shot entry through
 * rescheduleTriggerRun. Every uuid added is recorded per tenant in registered, so removeRegistered
 * can take it off again before new registrations or on removal.
 */
package com.company.product.services.job.management.core.scheduling;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hands the schedules of the jobs to the schedule service, which queues a run of the job each time
 * one of them is due. Schedules triggered by another job are queued when that job finishes with
 * one of the chosen results, either at once or at the next time of the schedule.
 */
@Service
public class JobSchedulingService {

    /**
     * Next-run calculations treat Monday as the first day of the week.
     */
    private static final ScheduleConstants.FIRST_DAY_OF_WEEK FIRST_DAY_OF_WEEK = ScheduleConstants.FIRST_DAY_OF_WEEK.MONDAY;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ScheduleService scheduleService;
    @Autowired
    private ScheduleCalculationService scheduleCalculationService;
    /**
     * Injected as a lazy proxy, so the bean is resolved on its first call.
     */
    @Autowired
    @Lazy
    private JobExecutionService jobExecutionService;

    /**
     * Uuids registered with the schedule service, per job id, so that schedules removed from a job
     * are also dropped from the scheduler.
     */
    private final TenantLocal<Map<Long, Set<String>>> registered = new TenantLocal<Map<Long, Set<String>>>() {
        // Each tenant gets its own empty map the first time it reads this.
        @Override
        protected Map<Long, Set<String>> initialValue() {
            return new HashMap<>();
        }
    };

    /**
     * The enabled, time based schedules of the job; schedules triggered by another job are left
     * out.
     */
    public List<Schedule> toSchedules(Job job) {
        List<Schedule> schedules = new ArrayList<>();
        // A job without schedules yields an empty list, not null.
        if (job.getJobSchedules() == null) {
            return schedules;
        }
        for (JobScheduleProperties properties : job.getJobSchedules()) {
            // A schedule is time based only when it is explicitly enabled, has a type and has no
            // trigger item.
            if (isTimeBased(properties)) {
                schedules.add(toSchedule(job, properties));
            }
        }
        return schedules;
    }

    /**
     * The next run from now, or null when the schedule does not run again.
     */
    public DateTime getNextRun(Schedule schedule) {
        return scheduleCalculationService.getNextRun(schedule, DatetimeUtils.getCurrentDatetime(), FIRST_DAY_OF_WEEK);
    }

    /**
     * Replaces the registered schedules of the job with its current ones. A job that is disabled
     * or unlicensed keeps no schedules.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void scheduleRuns(Job job) {
        try {
            // Done before reloading, so a job that is now disabled or deleted still loses its old
            // registrations.
            removeRegistered(job.getId());
            // Reloaded by id so the current stored state decides what is registered, not the
            // passed instance.
            Job localJob = gr.get(Job.class, job.getId());
            if (localJob == null || !localJob.getEnabledForProcessing()) {
                return;
            }
            for (JobScheduleProperties properties : localJob.getJobSchedules()) {
                if (isTimeBased(properties)) {
                    register(localJob, properties, toSchedule(localJob, properties));
                }
            }
        } catch (Throwable t) {
            // Failures are logged, not rethrown, so the caller returns normally.
            alerter.error(t);
        }
    }

    /**
     * Drops the scheduled and triggered runs of a job that is being removed.
     */
    public void remove(Job job, List<JobScheduleProperties> jobScheduleProperties) {
        // Drops whatever the map recorded. The loop then also removes both computed uuids of each
        // listed schedule, even ones not recorded.
        removeRegistered(job.getId());
        if (jobScheduleProperties != null) {
            for (JobScheduleProperties properties : jobScheduleProperties) {
                scheduleService.remove(scheduleUuid(job.getId(), properties.getId()));
                scheduleService.remove(triggerUuid(job.getId(), properties.getId()));
            }
        }
    }

    /**
     * Called when the triggering job finished. Each enabled schedule of the job triggered by it
     * whose events match the result either queues a run at once or keeps one for the next time of
     * the schedule.
     */
    public void scheduleTriggeredRun(Job job, String triggeredJobVid, String triggeredJobName,
                                     JobExecution.STATE lastExecutionState, JobExecution.RUN_TYPE lastExecutionRunType) {
        try {
            // Any state other than SUCCEEDED or FAILED counts as WARNING.
            final ScheduleConstants.TriggerEvent event = toTriggerEvent(lastExecutionState);
            for (JobScheduleProperties properties : job.getJobSchedules()) {
                // Only enabled schedules whose trigger item is the finishing job's vid react.
                if (!Boolean.TRUE.equals(properties.getEnabled()) || !triggeredJobVid.equals(properties.getTriggerItem())) {
                    continue;
                }
                // A null or empty event set accepts any result. Events {FAILURE} with state
                // SUCCEEDED gives SUCCESS, which is not contained, so the schedule is skipped.
                if (properties.getTriggerEvents() != null && !properties.getTriggerEvents().isEmpty()
                        && !properties.getTriggerEvents().contains(event)) {
                    continue;
                }
                alerter.l7info(Options.prefixedBy(job), "services.job.schedule.triggered", triggeredJobName, lastExecutionState);
                // Without a schedule type there is no timetable to wait for, so the run is queued
                // at once. Waiting happens only for NEXT_SCHEDULE with a type.
                if (properties.getType() == null || properties.getTriggerRunType() != ScheduleConstants.TriggerRunType.NEXT_SCHEDULE) {
                    queueRun(job, properties, null);
                } else {
                    final DateTime next = getNextRun(toSchedule(job, properties));
                    // A schedule with no future run drops this trigger.
                    if (next == null) {
                        continue;
                    }
                    final Long scheduleId = properties.getId();
                    // Stored in its own write so that rescheduleTriggerRun, now or later, can read
                    // the waiting time back.
                    gr.write(() -> {
                        JobScheduleProperties local = gr.get(JobScheduleProperties.class, scheduleId);
                        local.setNextTriggeredRun(next).setNextTriggeredRunType(properties.getTriggerRunType());
                        gr.save(local);
                    });
                    // Reloaded so the stored nextTriggeredRun is the one registered.
                    rescheduleTriggerRun(job, gr.get(JobScheduleProperties.class, scheduleId));
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Registers once more a triggered run that is waiting for its time, for example after a
     * restart. A time already past makes it run at once.
     */
    public void rescheduleTriggerRun(Job job, JobScheduleProperties properties) {
        if (properties.getNextTriggeredRun() == null) {
            return;
        }
        final Long jobId = job.getId();
        final Long scheduleId = properties.getId();
        final DateTime nextTriggeredRun = properties.getNextTriggeredRun();
        // A daily period referenced one day before the wanted time lands one period later on
        // nextTriggeredRun; runOnce keeps it from repeating. The uuid is fixed per job and
        // schedule, so a new registration reuses it.
        final Schedule schedule = Schedule.createPeriodical(triggerUuid(jobId, scheduleId),
                Lang.get("services.job.schedule.triggered.name", job.getName()), ScheduleConstants.EveryType.DAY, 1, null)
                .setReferenceTime(nextTriggeredRun.minusDays(1))
                .runOnce();
        // Recorded so that scheduleRuns and remove drop this entry too.
        registered.get().computeIfAbsent(jobId, id -> new HashSet<>()).add(schedule.getUuid());
        scheduleService.add(schedule, BasicAccountInfo.createSystem(), new ScheduleCallback() {
            @Override
            public void onNextRunDateDetermined(DateTime nextRunTz) {
            }

            @Override
            public void execute(DateTime deadline) {
                try {
                    // Cleared first, so the waiting run is not registered again even if queueing
                    // fails or the job is now disabled.
                    gr.write(() -> {
                        JobScheduleProperties local = gr.get(JobScheduleProperties.class, scheduleId);
                        if (local != null) {
                            local.setNextTriggeredRun(null).setNextTriggeredRunType(null);
                            gr.save(local);
                        }
                    });
                    Job localJob = gr.get(Job.class, jobId);
                    JobScheduleProperties local = gr.get(JobScheduleProperties.class, scheduleId);
                    if (localJob != null && local != null && localJob.getEnabledForProcessing()) {
                        // Triggered runs get no deadline.
                        queueRun(localJob, local, null);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        });
    }

    /**
     * The expiry of a savepoint kept for the custom count of days, weeks, months or years from the
     * given start.
     */
    public DateTime calcRetentionDateBaseOnCustomRetentionInfo(DateTime start, JobScheduleConstants.CustomKeepSavepointType type, Integer count) {
        // Any missing input gives null instead of a date.
        if (start == null || type == null || count == null) {
            return null;
        }
        switch (type) {
            case DAYS:
                return start.plusDays(count);
            case WEEKS:
                return start.plusWeeks(count);
            case MONTHS:
                return start.plusMonths(count);
            case YEARS:
                return start.plusYears(count);
            // Other constants give no date.
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    private void register(Job job, JobScheduleProperties properties, Schedule schedule) {
        final Long jobId = job.getId();
        final Long scheduleId = properties.getId();
        registered.get().computeIfAbsent(jobId, id -> new HashSet<>()).add(schedule.getUuid());
        scheduleService.add(schedule, BasicAccountInfo.createSystem(), new ScheduleCallback() {
            @Override
            public void onNextRunDateDetermined(DateTime nextRunTz) {
                // The next run time is stored on the schedule each time the service works it out;
                // a deleted schedule is ignored.
                try {
                    gr.write(() -> {
                        JobScheduleProperties local = gr.get(JobScheduleProperties.class, scheduleId);
                        if (local != null) {
                            local.setNextRun(nextRunTz);
                            gr.save(local);
                        }
                    });
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            @Override
            public void execute(DateTime deadline) {
                try {
                    Job localJob = gr.get(Job.class, jobId);
                    JobScheduleProperties local = gr.get(JobScheduleProperties.class, scheduleId);
                    // The job is reloaded at fire time, so a job deleted or disabled since
                    // registration queues nothing.
                    if (localJob != null && local != null && localJob.getEnabledForProcessing()) {
                        // Daily schedules with an end time must finish before it; others run
                        // without a deadline.
                        queueRun(localJob, local, getEndOfWindow(local));
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        });
    }

    private void queueRun(Job job, JobScheduleProperties properties, DateTime deadline) throws Exception {
        // Runs are queued under the system account for both account arguments. They carry the
        // schedule's custom keep count and type and its id.
        jobExecutionService.queueJobRun(new QueueJobRunRequest(job, BasicAccountInfo.createSystem(), BasicAccountInfo.createSystem(),
                deadline, true, JobRunTask.RUN_TYPE.ALL, null, null, null, null, null, null, null,
                properties.getCustomKeepSavepointCount(), properties.getCustomKeepSavepointType(), properties.getId(), false));
    }

    /**
     * A daily schedule with an end time must finish its run within today's window.
     */
    private DateTime getEndOfWindow(JobScheduleProperties properties) {
        if (properties.getEndTime() == null || properties.getType() != ScheduleConstants.ScheduleType.DAILY) {
            return null;
        }
        // The window is worked out in the schedule's own time zone.
        DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(properties.resolveTimezone()));
        Calendar calendar = Calendar.getInstance();
        // Only the hour, minute and second of the end time are used; its date part is ignored.
        calendar.setTime(properties.getEndTime());
        DateTime now = DatetimeUtils.getCurrentDatetime().withZone(zone);
        DateTime end = now.withTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), 0);
        // End 18:00 with now 17:00 gives today's 18:00. With now 19:00, today's 18:00 has passed,
        // so there is no deadline.
        return end.isAfter(now) ? end : null;
    }

    private void removeRegistered(Long jobId) {
        // The entry is removed, not just read, so the map holds only live registrations.
        Set<String> uuids = registered.get().remove(jobId);
        if (uuids != null) {
            for (String uuid : uuids) {
                scheduleService.remove(uuid);
            }
        }
    }

    private Schedule toSchedule(Job job, JobScheduleProperties properties) {
        // The name shows the job name and the schedule's position.
        return DtoHelperService.createFromJobSchedule(scheduleUuid(job.getId(), properties.getId()),
                Lang.get("services.job.schedule.name", job.getName(), properties.getPosition()), null, properties);
    }

    static boolean isTimeBased(JobScheduleProperties properties) {
        return Boolean.TRUE.equals(properties.getEnabled()) && properties.getType() != null && properties.getTriggerItem() == null;
    }

    static ScheduleConstants.TriggerEvent toTriggerEvent(JobExecution.STATE state) {
        if (state == JobExecution.STATE.SUCCEEDED) {
            return ScheduleConstants.TriggerEvent.SUCCESS;
        } else if (state == JobExecution.STATE.FAILED) {
            return ScheduleConstants.TriggerEvent.FAILURE;
        }
        return ScheduleConstants.TriggerEvent.WARNING;
    }

    private static String scheduleUuid(Long jobId, Long scheduleId) {
        // The uuid depends only on the ids, so remove can rebuild it without the map; job 5,
        // schedule 7 gives job-5-schedule-7.
        return "job-" + jobId + "-schedule-" + scheduleId;
    }

    private static String triggerUuid(Long jobId, Long scheduleId) {
        // This uses the same pattern with trigger, so a triggered entry never collides with the
        // time based one of the same schedule.
        return "job-" + jobId + "-trigger-" + scheduleId;
    }
}
