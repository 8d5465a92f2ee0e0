/*
 * Shared logic for operations that create or edit jobs. It copies retention policy and schedule
 * DTOs onto the persistent job options and schedules. It reconciles a job's schedule list with the
 * incoming DTOs, and decides whether retention settings changed since the last run. applySchedule
 * compares the stored schedule with the DTO before overwriting it, and that comparison decides
 * whether the next run is recomputed.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.utils.ObjectUtils;

import java.sql.Time;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public abstract class AbstractJobModificationOperation extends AbstractJobManagementOperation {

    /**
     * The configured counts are always overwritten. The "current" counterparts are seeded only for
     * a new job, so an edit leaves them as they were.
     */
    protected void applyRetentionPolicy(boolean isNew, JobOptions jobOptions, RetentionPolicyDto dto) {
        // With no DTO given, a RULESET policy with every count null is applied.
        if (dto == null) {
            dto = new RetentionPolicyDto().setRetentionMode(ApiConstants.SAVEPOINT_RETENTION_MODE.RULESET);
        }

        // If the DTO mode does not convert, RULESET is used, so the stored mode is never null.
        JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.SAVEPOINT_RETENTION_MODE.class, dto.getRetentionMode()), JobOptions.SAVEPOINT_RETENTION_MODE.RULESET);

        jobOptions.setSavepointRetentionMode(savepointRetentionMode)
                .setMaxSavepointCount(dto.getMaxCount())
                .setKeepDayCount(dto.getKeepDayCount())
                .setKeepWeekCount(dto.getKeepWeekCount())
                .setKeepMonthCount(dto.getKeepMonthCount())
                .setKeepYearCount(dto.getKeepYearCount())
                .setKeepImmutableCount(dto.getKeepImmutableCount());

        if (isNew) {
            jobOptions.setMaxSavepointCountCurrent(dto.getMaxCount())
                    .setKeepDayCountCurrent(dto.getKeepDayCount())
                    .setKeepWeekCountCurrent(dto.getKeepWeekCount())
                    .setKeepMonthCountCurrent(dto.getKeepMonthCount())
                    .setKeepYearCountCurrent(dto.getKeepYearCount())
                    .setKeepImmutableCountCurrent(dto.getKeepImmutableCount());
        }
    }

    /**
     * Resets a schedule to a disabled, untyped one with weekly retention, every 30 minutes
     * starting at 00:00:00 in the server's default time zone, at position 1, with no next run or
     * trigger data.
     */
    protected void applyDefaultSchedule(JobScheduleProperties schedule) {
        schedule.setEnabled(false)
                .setType(null)
                .setScheduleRetentionType(JobScheduleConstants.ScheduleRetentionType.WEEKLY)
                .setScheduleName(null)
                .setEvery(30)
                .setEveryType(ScheduleConstants.EveryType.MINUTE)
                .setStartTime(new Time(0, 0, 0))
                .setEndTime(null)
                .setTimezone(TimeZone.getDefault().getID())
                .setOn(31)
                .setMonthlyEveryType(ScheduleConstants.MonthlyEveryType.LAST)
                .setDayOfMonth(1)
                .setDayOfWeek(5)
                .setMonth(0)
                .setNextRun(null)
                .setTriggerItem(null)
                .setTriggerRunType(null)
                .setTriggerEvents(null)
                .setNextTriggeredRun(null)
                .setNextTriggeredRunType(null)
                .setPosition(1)
                .setEffectiveDate(null);
    }

    /**
     * Reconciles by id. Existing schedules that have a matching DTO are updated in place, existing
     * ones with no match are removed, and then new schedules are appended. Example: existing ids
     * {1,2} and DTOs {id 1, id null} leave 1 updated, drop 2 and add one new schedule. Existing
     * schedules must have non-null ids.
     */
    protected void populateSchedules(List<JobScheduleProperties> existingSchedules, ScheduleDto[] newSchedules, boolean isCloneJob) {
        Iterator<JobScheduleProperties> iterator = existingSchedules.iterator();
        while (iterator.hasNext()) {

            JobScheduleProperties existingJobSchedule = iterator.next();
            // Only the first DTO with a matching id is applied; later duplicates are ignored.
            List<ScheduleDto> existingSchedulesDto = Arrays.stream(newSchedules).
                    filter(c -> existingJobSchedule.getId().equals(c.getId()))
                    .collect(Collectors.toList());

            if (existingSchedulesDto.size() > 0) {
                applySchedule(false, existingJobSchedule, existingSchedulesDto.get(0));
            } else {
                // Removal goes through the iterator so the list can change during the loop.
                iterator.remove();
            }
        }

        List<ScheduleDto> newSchList = Arrays.asList(newSchedules);
        // When cloning, every DTO becomes a new schedule, even one carrying an id; otherwise only
        // DTOs with a null id are added.
        if(!isCloneJob) {
            newSchList = Arrays.stream(newSchedules).filter(c -> c.getId() == null).collect(Collectors.toList());
        }

        for (ScheduleDto dto : newSchList) {
            JobScheduleProperties newJobSchedule = new JobScheduleProperties();
            applySchedule(true, newJobSchedule, dto);
            existingSchedules.add(newJobSchedule);
        }

    }

    private void applySchedule(boolean isNew, JobScheduleProperties schedule, ScheduleDto scheduleDto) {
        // A disabled or NONE-typed schedule counts as changed every time, so its next run is
        // always cleared.
        boolean onDemand = (!scheduleDto.getEnabled()) || ApiConstants.ScheduleType.NONE.equals(scheduleDto.getType());
        // This must be computed before the fields below are overwritten, because afterwards the
        // stored schedule would always match the DTO.
        boolean hasScheduleChanged = onDemand || (!isSameSchedule(schedule, scheduleDto));
        DateTime effectiveDate = scheduleDto.getEffectiveDate() != null ? scheduleDto.getEffectiveDate().toDateTime() : null;

        schedule.setEnabled(scheduleDto.getEnabled())
                .setScheduleName(scheduleDto.getName())
                .setType(DtoHelperService.convertTo(ScheduleConstants.ScheduleType.class, scheduleDto.getType()))
                .setScheduleRetentionType(DtoHelperService.convertTo(JobScheduleConstants.ScheduleRetentionType.class, scheduleDto.getScheduleRetentionType()))
                .setEvery(scheduleDto.getEvery())
                .setEveryType(DtoHelperService.convertTo(ScheduleConstants.EveryType.class, scheduleDto.getEveryType()))
                .setStartTime(scheduleDto.getStartTime())
                .setEndTime(scheduleDto.getEndTime())
                .setTimezone(scheduleDto.getTimezone())
                .setOn(scheduleDto.getOn())
                .setMonthlyEveryType(DtoHelperService.convertTo(ScheduleConstants.MonthlyEveryType.class, scheduleDto.getMonthlyEveryType()))
                .setDayOfMonth(scheduleDto.getDayOfMonth())
                .setDayOfWeek(scheduleDto.getDayOfWeek())
                .setMonth(scheduleDto.getMonth())
                .setTriggerItem(scheduleDto.getTriggerItem())
                .setTriggerRunType(DtoHelperService.convertTo(ScheduleConstants.TriggerRunType.class, scheduleDto.getTriggerRunType()))
                .setTriggerEvents(DtoHelperService.convertTo(ScheduleConstants.TriggerEvent.class, scheduleDto.getTriggerEvents()))
                .setPosition(scheduleDto.getPosition())
                .setEffectiveDate(effectiveDate)
                .setCustomKeepSavepointCount(scheduleDto.getCustomKeepSavepointCount())
                .setCustomKeepSavepointType(DtoHelperService.convertTo(JobScheduleConstants.CustomKeepSavepointType.class, scheduleDto.getCustomKeepSavepointType()))
                .setKeepImmutableSavepointCount(scheduleDto.getKeepImmutableSavepointCount());

        // clean all incompatible fields
        if (!schedule.getEnabled() || (scheduleDto.getType() != null && (scheduleDto.getType() != ApiConstants.ScheduleType.TRIGGER))
                || (scheduleDto.getScheduleRetentionType() != null && (scheduleDto.getScheduleRetentionType() != ApiConstants.ScheduleRetentionType.RUN_AFTER_JOB))) {
            // Reached when the schedule is disabled, has a non-null type other than TRIGGER, or
            // has a non-null retention type other than RUN_AFTER_JOB. Example: an enabled TRIGGER
            // schedule with a null retention type keeps its trigger item.
            schedule.setTriggerItem(null);
        }

        // A typed schedule cannot carry retention-only settings, so these fields and the name are
        // cleared after the copy above set them.
        if (schedule.getType() != null) {
            schedule.setScheduleRetentionType(null)
                   .setCustomKeepSavepointType(null)
                   .setCustomKeepSavepointCount(null)
                   .setScheduleName(null);
        }

        // Clearing nextRun makes the scheduler work it out again; unchanged existing schedules
        // keep their computed next run.
        if (isNew || hasScheduleChanged) {
            schedule.setNextRun(null);
        }
    }

    private boolean isSameSchedule(JobScheduleProperties schedule, ScheduleDto scheduleDto) {
        // The stored schedule is turned back into a DTO, and the result depends on
        // ScheduleDto.equals covering every field that matters.
        ScheduleDto otherScheduleDto = DtoHelperService.createFromJobSchedule(schedule, true);
        return otherScheduleDto.equals(scheduleDto);
    }

    protected void removeActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        // The integration is looked up by the action's getHvType() value and handles removing its
        // details.
        JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(existingAction.getHvType());
        integration.removeSiteRecoveryActionDetails(existingAction, keepPhysicalItems);
    }

    protected boolean hasEditRetentionPolicy(JobOptions jobOptions, RetentionPolicyDto retentionPolicy) {
        ApiConstants.SAVEPOINT_RETENTION_MODE savepointRetentionMode = DtoHelperService.convertTo(ApiConstants.SAVEPOINT_RETENTION_MODE.class, jobOptions.getSavepointRetentionMode());
        // Compares the max, day, week, month and year counts and the mode. Objects.equals makes
        // two nulls count as equal, and the immutable count is not compared here.
        return (!Objects.equals(jobOptions.getMaxSavepointCount(), retentionPolicy.getMaxCount()))
                || (!Objects.equals(jobOptions.getKeepDayCount(), retentionPolicy.getKeepDayCount()))
                || (!Objects.equals(jobOptions.getKeepWeekCount(), retentionPolicy.getKeepWeekCount()))
                || (!Objects.equals(jobOptions.getKeepMonthCount(), retentionPolicy.getKeepMonthCount()))
                || (!Objects.equals(jobOptions.getKeepYearCount(), retentionPolicy.getKeepYearCount()))
                || (!savepointRetentionMode.equals(retentionPolicy.getRetentionMode()));
    }

    /**
     * Returns false early when the job type does not support schedule retention or there is no
     * last-run info. A supplied retention policy decides the answer alone; otherwise schedules are
     * compared only when the job uses schedule retention.
     */
    protected boolean hasChangedSavepointRetentionSettingSinceLastRun(Job job, ScheduleDto[] scheduleDtos, RetentionPolicyDto retentionPolicy) throws JobServiceException {
        try {
            if (!jobService.isSupportScheduleRetention(job.getType())) {
                return false;
            }

            if (!jobService.hasLastRunSavepointRetentionSettingInfo(job)) {
                return false;
            }

            if (retentionPolicy != null) {
                return hasEditRetentionPolicy(job.getJobOptions(), retentionPolicy);
            }

            if (job.getScheduleRetention()) {
                List<JobScheduleProperties> jobSchedules = job.getJobSchedules();
                // A different number of schedules counts as a change, e.g. 2 stored and 3
                // submitted returns true.
                if (scheduleDtos.length != jobSchedules.size()) {
                    return true;
                }
                for (final ScheduleDto dto : scheduleDtos) {
                    // A DTO whose id matches no stored schedule, such as a new one with a null id,
                    // counts as a change.
                    final JobScheduleProperties existJobSchedule = jobSchedules.stream()
                            .filter(sch -> sch.getId().equals(dto.getId())).findAny().orElse(null);

                    if (existJobSchedule == null) {
                        return true;
                    }

                    // Only a non-null stored value can register a change: stored 5 and submitted 7
                    // is a change, while stored null and submitted 7 is not.
                    boolean isChangeCustomKeepSavepointCount =
                            existJobSchedule.getCustomKeepSavepointCount() != null && !existJobSchedule.getCustomKeepSavepointCount().equals(dto.getCustomKeepSavepointCount());
                    boolean isChangeCustomKeepSavepointType = existJobSchedule.getCustomKeepSavepointType() != null
                            && !existJobSchedule.getCustomKeepSavepointType().equals(DtoHelperService.convertTo(JobScheduleConstants.CustomKeepSavepointType.class, dto.getCustomKeepSavepointType()));
                    // The retention type is always compared, so the stored value must be non-null
                    // here.
                    boolean isChangeScheduleRetentionType = !existJobSchedule.getScheduleRetentionType().equals(DtoHelperService.convertTo(JobScheduleConstants.ScheduleRetentionType.class, dto.getScheduleRetentionType()));

                    if (isChangeCustomKeepSavepointCount || isChangeCustomKeepSavepointType || isChangeScheduleRetentionType) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            // Any failure, including from jobService, is rethrown as JobServiceException.
            throw new JobServiceException(t);
        }
    }
}
