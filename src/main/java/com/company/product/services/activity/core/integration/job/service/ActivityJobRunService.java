/*
 * Keeps Activity records in step with job executions and drives jobs from activity commands. Job
 * execution events reach the private listeners once init registers this instance with the jobs
 * alerter. A running execution creates a RUNNING activity, an ending execution moves it to
 * COMPLETED, STOPPED or FAILED, and removed executions delete their link records. In the other
 * direction, start, stop, getProgress, getSpecificInfo and cleanCrashedRunningActivity resolve an
 * activity to its ActivityJobRun through getByActivityId, then to the JobExecution. Every public
 * and event method wraps any Throwable in ActivityJobRunServiceException, so nested calls produce
 * nested wrappers.
 */
package com.company.product.services.activity.core.integration.job.service;

import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionRunningEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionsRemovedEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityJobRunService {
    /**
     * Jobs alerter: the source of the job execution events handled below and the logger for
     * removal progress.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private JobService jobService;

    @Autowired
    private ActivityJobRunDao activityJobRunDao;

    @PostConstruct
    private void init() {
        // This call is what subscribes the @EventListener methods below to the jobs alerter; they
        // are private and are not called elsewhere in this class.
        alerter.addListenersForInstance(this);
    }

    // region Events

    @EventListener
    private void onJobExecutionRunningEvent(JobExecutionRunningEvent event) throws ActivityJobRunServiceException {
        // Creates the activity for a newly running execution. The name key depends on the job type
        // and, for site recovery, on whether the execution is a test run.
        try {
            JobExecution jobExecution = gr.get(JobExecution.class, event.getJobExecutionId());
            Job job = gr.get(Job.class, event.getJobInfo().getJobId());
            String name;
            switch (job.getType()) {
                case SITE_RECOVERY:
                    if (!jobExecution.isTestSiteRecovery()) {
                        name = Lang.get("activity.site.recovery.run.name", jobExecution.getName());
                    } else {
                        name = Lang.get("activity.site.recovery.test.name", jobExecution.getName());
                    }
                    break;
                default:
                    name = Lang.get("activity.jobrun.name", jobExecution.getName());
                    break;
            }
            ActivityJobRun activityJobRun = new ActivityJobRun()
                    .setJobExecutionId(event.getJobExecutionId());
            // Scheduled runs are attributed to SCHEDULE and all others to USER, together with the
            // initiating user id from the event.
            Activity.INITIATOR initiator = event.isScheduled() ? Activity.INITIATOR.SCHEDULE : Activity.INITIATOR.USER;
            // The execution's added time is passed as the activity time; the unsaved
            // ActivityJobRun carries only the job execution id and has no Activity linked at this
            // point.
            activityService.createNew(name, Activity.TYPE.JOB_RUN, Activity.STATUS.RUNNING, jobExecution.getAdded(),
                    activityJobRun, initiator, event.getInitiatedByUserId());
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    @EventListener
    private void onJobExecutionSucceededEvent(JobExecutionSucceededEvent event) throws ActivityJobRunServiceException {
        try {
            // Terminal events only change the status of the existing activity, which updateStatus
            // finds by job execution id.
            updateStatus(event.getJobExecutionId(), Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    @EventListener
    private void onJobExecutionStoppedEvent(JobExecutionStoppedEvent event) throws ActivityJobRunServiceException {
        try {
            updateStatus(event.getJobExecutionId(), Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    @EventListener
    private void onJobExecutionFailedEvent(JobExecutionFailedEvent event) throws ActivityJobRunServiceException {
        try {
            // Only failures carry a reason text into the activity.
            updateStatus(event.getJobExecutionId(), Activity.STATUS.FAILED, event.getReason());
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    @EventListener
    private void onJobExecutionRemovedEvent(JobExecutionsRemovedEvent event) throws ActivityJobRunServiceException {
        try {
            // Null or empty id lists are skipped entirely, which also keeps an empty IN list out
            // of the DAO query.
            if (event.getJobExecutionIdList() != null && !event.getJobExecutionIdList().isEmpty()) {
                alerter.l7info("activity.jobrun.removing.after.je.removal");
                // A one-element array holds the result because a lambda cannot assign to a local
                // variable of the enclosing method, only to state reached through a captured
                // reference.
                List<Long>[] activityJobRunIds = new List[1];
                // Ids are read in one gr.read call and each record is removed in its own gr.write
                // call; an exception from any write propagates out and ends the loop.
                gr.read(() -> {
                    activityJobRunIds[0] = activityJobRunDao.getActivityJobRunIds(event.getJobExecutionIdList());
                });
                int total = activityJobRunIds[0].size();
                for (int i = 0; i < total; i++) {
                    Long id = activityJobRunIds[0].get(i);
                    // The copy is needed because the lambda may capture only effectively final
                    // locals. The logged index is zero-based, so with two ids the items log as 0
                    // of 2 and then 1 of 2.
                    int finalI = i;
                    gr.write(() -> {
                        ActivityJobRun activityJobRun = gr.get(ActivityJobRun.class, id);
                        // The record is fetched again inside the write and skipped if it is no
                        // longer present.
                        if (activityJobRun != null) {
                            alerter.l7info("activity.jobrun.removing.after.je.removal.item", finalI, total, activityJobRun.getJobExecutionId());
                            gr.remove(activityJobRun);
                        }
                    });
                }
            }
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    // endregion

    // region Operations
    public void start(Long activityId) throws ActivityJobRunServiceException {
        // Re-runs the activity's job with the settings recorded on its job execution. If
        // jobService.canRun returns false, nothing happens and no error is raised. A missing
        // ActivityJobRun or JobExecution ends in a NullPointerException, which is wrapped below.
        try {
            ActivityJobRun activityJobRun = getByActivityId(activityId);
            JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
            if (jobService.canRun(jobExecution.getJob(), jobExecution.getSiteRecoveryRunType())) {
                // Each JobExecution setting is converted to the matching JobRunTask enum through
                // DtoHelperService before it goes on the request.
                JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType = DtoHelperService.convertTo(JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE.class, jobExecution.getRecoveryTimeObjectiveType());
                JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType = DtoHelperService.convertTo(JobRunTask.SITE_RECOVERY_RUN_TYPE.class, jobExecution.getSiteRecoveryRunType());
                // The request names a single job id, the job of this execution.
                RunJobRequest runJobRequest = new RunJobRequest()
                        .setJobIds(CollectionUtils.ar(jobExecution.getJob().getId()))
                        .setRunType(DtoHelperService.convertTo(JobRunTask.RUN_TYPE.class, jobExecution.getRunType()))
                        .setBackupType(DtoHelperService.convertTo(JobRunTask.BACKUP_TYPE.class, jobExecution.getBackupType()))
                        .setFullBackupMode(DtoHelperService.convertTo(JobRunTask.FULL_BACKUP_MODE.class, jobExecution.getFullBackupMode()))
                        .setSiteRecoveryRunType(siteRecoveryRunType)
                        .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                        .setRecoveryTimeObjective(jobExecution.getRecoveryTimeObjective())
                        .setFailoverType(DtoHelperService.convertTo(JobRunTask.FAILOVER_TYPE.class, jobExecution.getFailoverType()))
                        .setSelectedScheduleId(jobExecution.getJobExecutionScheduleId())
                        .setUseLastRunSavepointRetentionSetting(jobExecution.getUseLastRunSavepointRetentionSetting())
                        .setCustomKeepSavepointCount(jobExecution.getCustomKeepSavepointCount())
                        .setCustomKeepSavepointType(jobExecution.getCustomKeepSavepointType());
                runJobRequest.setSourceVids(jobExecution.getSourceVids());
                jobService.run(runJobRequest);
            }
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityJobRunServiceException {
        try {
            // A missing run record or job execution fails here with a NullPointerException, so
            // nothing is sent to the job service.
            ActivityJobRun activityJobRun = getByActivityId(activityId);
            JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
            Job job = jobExecution.getJob();
            // FLASH_BOOT jobs are sent a DISCARD job message instead of being stopped; every other
            // type gets a stop request of type ALL with the mapped reason.
            switch (job.getType()) {
                case FLASH_BOOT:
                    jobService.postMessage(job, CommonConstants.JOB_MESSAGE.DISCARD);
                    break;
                default:
                    StopJobRequest stopRequest = new StopJobRequest()
                            .setJobIds(new Long[]{job.getId()})
                            .setStopType(JobRunTask.STOP_TYPE.ALL)
                            .setReason(toJobStopReason(reason))
                            .setReasonDescription(reasonDescription);
                    jobService.stop(stopRequest);
                    break;
            }
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    public void remove(Long activityId) throws ActivityJobRunServiceException {
        try {
            // Deletes the ActivityJobRun rows whose linked activity has this id.
            gr.removeByAttribute(ActivityJobRun.class, null, "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    private void updateStatus(Long jobExecutionId, Activity.STATUS status, String reason) throws ActivityJobRunServiceException {
        // Shared by the terminal event handlers. It finds the run by job execution id and records
        // the status, the reason and the execution's finished time on its activity. If the run or
        // execution cannot be resolved, the failure is wrapped here and wrapped again by the
        // calling handler.
        try {
            ActivityJobRun activityJobRun = gr.getSingleByAttribute(ActivityJobRun.class, null, "jobExecutionId", jobExecutionId);
            JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
            activityService.update(activityJobRun.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, status), reason, jobExecution.getFinished());
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    // endregion

    // region ActivityServiceIntegration Operations
    public Long createNew(Activity activity, ActivityJobRun activityJobRun) throws ActivityJobRunServiceException {
        try {
            // The run is linked to its activity before saving; the returned id is the one
            // generated by the database on insert.
            activityJobRun.setActivity(activity);
            return gr.save(activityJobRun).getId();
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    public int getProgress(Activity activity) throws ActivityJobRunServiceException {
        try {
            // Progress is read from the job execution summary on every call rather than kept on
            // the activity.
            ActivityJobRun activityJobRun = getByActivityId(activity.getId());
            JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
            return jobExecution.getSummary().getProgress();
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityJobRunServiceException {
        try {
            ActivityJobRun activityJobRun = getByActivityId(activity.getId());
            JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
            ActivitySpecificInfoDto activitySpecificInfoDto = new ActivitySpecificInfoDto();
            // A run whose job execution is gone yields an empty type, a null uuid and no progress.
            if (jobExecution == null) {
                activitySpecificInfoDto
                        .setSpecificType("")
                        .setSpecificUuid(null);
            } else {
                activitySpecificInfoDto
                        .setSpecificType(jobExecution.getJob().getType().name())
                        .setSpecificUuid(jobExecution.getUuid());
                // Progress is filled in only while both the activity and the execution are
                // running; in every other case it is left unset.
                if (activity.getStatus() == Activity.STATUS.RUNNING
                        && jobExecution.getState() == JobExecution.STATE.RUNNING) {
                    activitySpecificInfoDto.setProgress(jobExecution.getSummary().getProgress());
                }
            }
            return activitySpecificInfoDto;
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }
    // endregion


    public ActivityJobRun getByActivityId(Long activityId) throws ActivityJobRunServiceException {
        try {
            // The activity alias lets the activity.id path join through the association. This
            // lookup is the entry point for start, stop, getProgress, getSpecificInfo and
            // cleanCrashedRunningActivity.
            return gr.getSingleByAttribute(ActivityJobRun.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    public void cleanCrashedRunningActivity(Activity activity) throws ActivityJobRunServiceException {
        try {
            // Repairs an activity left behind after a crash. An activity with no run record is
            // deleted outright, a RUNNING one is closed according to its job execution, and any
            // other status is left as it is.
            ActivityJobRun activityJobRun = getByActivityId(activity.getId());
            if (activityJobRun == null) {
                gr.remove(activity);
            } else if (activity.getStatus() == Activity.STATUS.RUNNING) {
                JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
                if (jobExecution == null) {
                    // JE was removed but we have Activity itself and ActivityJobRun referring to removed JE
                    remove(activity.getId());
                } else {
                    // SUCCEEDED maps to COMPLETED and STOPPED to STOPPED; every other state,
                    // including one still running, marks the activity FAILED. The end time is the
                    // current time, not the execution's finished time.
                    switch (jobExecution.getState()) {
                        case SUCCEEDED:
                            activityService.update(activity.getId(), Activity.STATUS.COMPLETED, null, DatetimeUtils.getCurrentDatetime());
                            break;
                        case STOPPED:
                            activityService.update(activity.getId(), Activity.STATUS.STOPPED, null, DatetimeUtils.getCurrentDatetime());
                            break;
                        default:
                            activityService.update(activity.getId(), Activity.STATUS.FAILED, null, DatetimeUtils.getCurrentDatetime());
                            break;
                    }
                }
            }
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    private JobRunTask.STOP_REASON toJobStopReason(ActivityConstants.STOP_REASON activityStopReason) {
        // Maps an activity stop reason to the job one. Null means an automatic stop (AUTO), MANUAL
        // stays MANUAL, SWITCH becomes DATABASE_SWITCH, and any other value throws
        // FeatureNotSupportedException.
        JobRunTask.STOP_REASON reason;
        if (activityStopReason == null) {
            // auto stop
            reason = JobRunTask.STOP_REASON.AUTO;
        } else {
            switch (activityStopReason) {
                case MANUAL:
                    reason = JobRunTask.STOP_REASON.MANUAL;
                    break;
                case SWITCH:
                    reason = JobRunTask.STOP_REASON.DATABASE_SWITCH;
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported reason: " + activityStopReason);
            }
        }
        return reason;
    }
}
