/*
 * Serves as the entry point for job management: it saves, removes, enables, moves, merges, runs
 * and stops jobs, and answers lookups about their objects, schedules, targets and replicas. Most
 * changes are delegated to operation beans or to jobExecutionService and jobSchedulingService. The
 * methods that change one job themselves follow one pattern: pass the job through gr.reattach, set
 * fields, save, and wrap any Throwable in JobServiceException. Saves that can change when a job
 * runs are followed by jobSchedulingService.scheduleRuns, and vids are resolved through
 * InventoryUtils.
 */
package com.company.product.services.job.management.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.job.management.dto.CheckReplicationStateResponse;
import com.company.product.api.services.job.management.dto.EnableDataConsistencyCheckResponseDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.MergeJobResponseDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.api.services.job.management.dto.ReplicaStateDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.call.CanMergeJobServiceRequest;
import com.company.product.services.job.management.core.call.CanMergeJobServiceResponse;
import com.company.product.services.job.management.core.call.CanRemoveJobResponse;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesRequest;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesResponse;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.call.GetSavepointMetadataInfoResponse;
import com.company.product.services.job.management.core.call.MergeJobServiceRequest;
import com.company.product.services.job.management.core.call.NextTriggeredRunInfo;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRetentionPolicyRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesResponse;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.dao.JobDao;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.job.management.core.operations.ManageJobLockingOperation;
import com.company.product.services.job.management.core.operations.ManageJobOperation;
import com.company.product.services.job.management.core.operations.RemoveJobOperation;
import com.company.product.services.job.management.core.operations.ResolveJobObjectProcessingOrderOperation;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Management of jobs: saving, removing, running and stopping them, and the lookups of their objects,
 * schedules and targets that the rest of the program needs.
 */
@Service
public class JobService {

    public enum REMOVE_JOB_RESULT {
        OK, CANNOT_LOCK
    }

    /**
     * Job types whose runs can keep savepoints by schedule.
     */
    private static final Set<Job.TYPE> SCHEDULE_RETENTION_JOB_TYPES = Collections.unmodifiableSet(new HashSet<>(
            java.util.Arrays.asList(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY, Job.TYPE.REPLICATION)));

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private JobDao jobDao;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Lazy
    private JobExecutionService jobExecutionService;

    @Autowired
    @Lazy
    private JobSchedulingService jobSchedulingService;

    @Autowired
    @Lazy
    private ManageJobOperation manageJobOperation;

    @Autowired
    @Lazy
    private RemoveJobOperation removeJobOperation;

    @Autowired
    @Lazy
    private ManageJobLockingOperation manageJobLockingOperation;

    @Autowired
    @Lazy
    private ResolveJobObjectProcessingOrderOperation resolveJobObjectProcessingOrderOperation;

    @Autowired
    @Lazy
    private GetDependentJobsOperation getDependentJobsOperation;

    @Autowired
    @Lazy
    private JobOperationUtilityService jobOperationUtilityService;

    @Autowired
    @Lazy
    private RealtimeReplicationJobService realtimeReplicationJobService;

    @Autowired
    @Lazy
    private JobSecurityCheckService jobSecurityCheckService;

    @Autowired
    @Lazy
    private LicensingService licensingService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    // ------------------------------------------------------------------------
    // Saving and removing
    // ------------------------------------------------------------------------

    /**
     * Creates a job from the dto, or updates the job with the dto's id. A new job is licensed only
     * when the license allows jobs for its hypervisor.
     */
    public SaveJobResponseDto saveJob(SaveJobRequest request) throws JobServiceException {
        // A cloned request counts as new even when its dto already has an id, so it gets the
        // license check and the "created" alert like a fresh job.
        boolean isNew = request.getDto().getId() == null || request.isWasCloned();
        // Updates short-circuit to licensed=true without asking licensingService. Only new jobs
        // are checked against JOB_CAN_CREATE_FOR_HYPERVISOR for the request's hypervisor type.
        boolean licensed = !isNew || licensingService.canDo(LicensingConstants.PROPERTY_CLASS.JOB_CAN_CREATE_FOR_HYPERVISOR,
                request.getHvType(), false);
        // The operation receives the licensing result and returns the saved job; the response
        // reports that job's getLicensed(), not the local flag.
        Job job = manageJobOperation.saveJob(request, licensed);
        // Runs are scheduled only for a job that is enabled for processing after the save.
        if (job.getEnabledForProcessing()) {
            jobSchedulingService.scheduleRuns(job);
        }
        alerter.l7info(Options.prefixedBy(job), isNew ? "services.job.created" : "services.job.saved");
        return new SaveJobResponseDto().setJobId(job.getId()).setLicensed(job.getLicensed());
    }

    public SaveJobSchedulesResponse saveJobSchedules(SaveJobSchedulesRequest request) throws JobServiceException {
        SaveJobSchedulesResponse response = manageJobOperation.saveSchedules(request);
        // The job is fetched again by id after the schedules are saved, and runs are scheduled
        // from that instance rather than from the request's job.
        jobSchedulingService.scheduleRuns(gr.get(Job.class, request.getJob().getId()));
        return response;
    }

    public void saveJobRetentionPolicy(SaveJobRetentionPolicyRequest request) throws JobServiceException {
        manageJobOperation.saveRetentionPolicy(request);
    }

    /**
     * rollbackFor = Throwable makes Spring also roll back for checked exceptions, including the
     * JobServiceException thrown below; by default only unchecked ones roll back. The other
     * annotated writers in this class use the same setting.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void saveJobPriority(Job job, Integer jobPriority) throws JobServiceException {
        try {
            Job localJob = gr.reattach(job);
            // Only the options entity is saved, since the priority lives on JobOptions.
            localJob.getJobOptions().setJobPriority(jobPriority);
            gr.save(localJob.getJobOptions());
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Going over to schedule based retention, the job's own counts no longer limit the
     * savepoints: they are kept until their schedules expire them.
     */
    public void resetRetentionPolicyAfterSwitchToScheduleRetention(JobOptions jobOptions) throws JobServiceException {
        try {
            // Reattach, mode change and save all run in the single callback given to gr.write; any
            // failure from it is wrapped below.
            gr.write(() -> {
                JobOptions options = gr.reattach(jobOptions);
                options.setSavepointRetentionMode(JobOptions.SAVEPOINT_RETENTION_MODE.FOREVER);
                gr.save(options);
            });
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public REMOVE_JOB_RESULT remove(Job job, boolean keepPhysicalItems) throws JobServiceException {
        // keepPhysicalItems is passed on unchanged; mergeJob calls the same operation with true
        // for the job it merges away.
        return removeJobOperation.run(job, keepPhysicalItems);
    }

    public CanRemoveJobResponse canRemove(Job job) throws JobServiceException {
        return removeJobOperation.canRun(job);
    }

    public void removeSiteRecoveryAction(SiteRecoveryAction action, boolean keepPhysicalItems) throws JobServiceException {
        manageJobOperation.removeSiteRecoveryAction(action, keepPhysicalItems);
    }

    public void changeSiteRecoveryActionPosition(SiteRecoveryAction action, Integer newPosition) throws JobServiceException {
        manageJobOperation.changeSiteRecoveryActionPosition(action, newPosition);
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rename(Job job, String newName) throws JobServiceException {
        try {
            Job localJob = gr.reattach(job);
            // Renaming also stamps updated with the current time; setName returns the job, which
            // allows the chain.
            localJob.setName(newName).setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(localJob);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Enabling needs the license: an unlicensed job stays disabled. The reason tells who changed
     * the state.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setEnabledState(Job job, boolean enabled, Job.DISABLE_REASON reason) throws JobServiceException {
        try {
            Job localJob = gr.reattach(job);
            // The license check comes before any change, so a refused enable leaves the job
            // untouched.
            if (enabled && !Boolean.TRUE.equals(localJob.getLicensed())) {
                throw new JobServiceException(Lang.get("services.job.not.licensed", localJob.getName()));
            }
            // enabledSince is set only on a change from not enabled (false or null) to enabled.
            // Re-enabling an enabled job keeps the old time, and disabling never touches it.
            if (enabled && !Boolean.TRUE.equals(localJob.getEnabledState())) {
                localJob.setEnabledSince(DatetimeUtils.getCurrentDatetime());
            }
            // The reason is stored when enabling as well as when disabling.
            localJob.setEnabled(enabled).setDisableReason(reason);
            gr.save(localJob);
        } catch (JobServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateStatus(Job job, Job.STATUS status) throws JobServiceException {
        try {
            Job localJob = gr.reattach(job);
            localJob.setStatus(status);
            gr.save(localJob);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Sets the edited flag from the options and objects and returns the saved job.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Job updateEditedFlag(Job job) throws JobServiceException {
        try {
            Job localJob = gr.reattach(job);
            // The flag is recomputed from hasEditChanges, so it can go back to false; callers get
            // back the saved instance.
            localJob.setEdited(localJob.hasEditChanges());
            return gr.save(localJob);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Moves a job to another group; a null group leaves it without one.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void moveToGroup(Job job, Group group, boolean force) throws JobServiceException {
        try {
            Job localJob = gr.reattach(job);
            // force skips the running check. Without it, a job running now is refused with a
            // localized message and nothing changes.
            if (!force && jobExecutionService.isRunningNow(localJob)) {
                throw new JobServiceException(Lang.get("services.job.move.running", localJob.getName()));
            }
            // The group is passed through gr.reattach as well; a null group clears the assignment.
            localJob.setGroup(group == null ? null : gr.reattach(group));
            gr.save(localJob);
        } catch (JobServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Moves every job of one group to another.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void moveToGroup(Group sourceGroup, Group targetGroup, boolean force) throws JobServiceException {
        // Jobs are listed once up front and moved one by one. The first refusal throws and ends
        // the loop, so the jobs after it are not moved by this call.
        for (Job job : getByGroup(Collections.singletonList(sourceGroup))) {
            moveToGroup(job, targetGroup, force);
        }
    }

    /**
     * Drops the transporter from the job options and transporter mappings that name it.
     */
    public void removeTransporterInfoFromJobs(TransporterHost transporterHost) throws JobServiceException {
        try {
            // Every job is inspected, but only options that lost a reference are saved.
            for (Job job : gr.getAll(Job.class)) {
                JobOptions options = job.getJobOptions();
                boolean changed = false;
                // Five host fields are compared by id through isSame, and each match is cleared on
                // its own.
                if (isSame(options.getSourceTransporterHost(), transporterHost)) {
                    options.setSourceTransporterHost(null);
                    changed = true;
                }
                if (isSame(options.getTargetTransporterHost(), transporterHost)) {
                    options.setTargetTransporterHost(null);
                    changed = true;
                }
                if (isSame(options.getSourceReplacementTransporterHost(), transporterHost)) {
                    options.setSourceReplacementTransporterHost(null);
                    changed = true;
                }
                if (isSame(options.getTargetReplacementTransporterHost(), transporterHost)) {
                    options.setTargetReplacementTransporterHost(null);
                    changed = true;
                }
                if (isSame(options.getProxyTransporterHost(), transporterHost)) {
                    options.setProxyTransporterHost(null);
                    changed = true;
                }
                // |= does not short-circuit, so removeIf always runs on the mappings, even when a
                // host field has already changed.
                changed |= options.getTransporterMapping().removeIf(tm -> isSame(tm.getTransporterHost(), transporterHost));
                if (changed) {
                    gr.save(options);
                }
            }
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Removes the target VMs of a job that is no longer there for them, through a background task.
     */
    public void destroyJobTargetVms(Job job) throws JobServiceException {
        try {
            // Only FLASH_BOOT jobs have target VMs removed here; any other type returns without
            // doing anything.
            if (job.getType() != Job.TYPE.FLASH_BOOT) {
                return;
            }
            // A job that is running now is skipped without an exception.
            if (jobExecutionService.isRunningNow(job)) {
                return;
            }
            List<String> targets = new ArrayList<>();
            // Objects are read with collectJobObjectsByJob, and only those with a target vid
            // contribute; no task is created when none does.
            for (JobObject jo : collectJobObjectsByJob(job)) {
                if (jo.getTargetVid() != null) {
                    targets.add(jo.getTargetVid());
                }
            }
            if (!targets.isEmpty()) {
                jobOperationUtilityService.createRemovalTaskForJobTargets(job, targets, null);
            }
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    // ------------------------------------------------------------------------
    // Running
    // ------------------------------------------------------------------------

    /**
     * Queues a run of every given job for the current user. An ad hoc run needs the license.
     */
    public void run(RunJobRequest request) throws JobServiceException {
        try {
            // The ad hoc license is checked once for the whole request, before any job is queued.
            if (!licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, false)) {
                throw new JobServiceException(Lang.get("common.action.not.licensed"));
            }
            for (Long jobId : request.getJobIds()) {
                Job job = gr.get(Job.class, jobId);
                if (job == null) {
                    // A missing id stops the loop with an exception, but the jobs earlier in the
                    // list stay queued.
                    throw new JobServiceException(Lang.get("services.job.not.found", jobId));
                }
                jobExecutionService.queueJobRun(new QueueJobRunRequest(job, BasicAccountInfo.createCurrent(),
                        BasicAccountInfo.createCurrent(), null, false, request.getRunType(), request.getSourceVids(),
                        request.getBackupType(), request.getFullBackupMode(), request.getSiteRecoveryRunType(),
                        request.getRecoveryTimeObjectiveType(), request.getRecoveryTimeObjective(),
                        request.getFailoverType(), request.getCustomKeepSavepointCount(),
                        request.getCustomKeepSavepointType(), request.getSelectedScheduleId(),
                        request.isUseLastRunSavepointRetentionSetting()));
                // One alert is written per queued job, carrying the run type.
                alerter.l7info(Options.prefixedBy(job), "services.job.run.queued", request.getRunType());
            }
        } catch (JobServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Stops the given jobs; returns true when at least one of them was running.
     */
    public boolean stop(StopJobRequest request) throws JobServiceException {
        try {
            boolean stopped = false;
            // Unlike run, unknown ids are skipped. |= still calls stopJob for every remaining job
            // after one has returned true.
            for (Long jobId : request.getJobIds()) {
                Job job = gr.get(Job.class, jobId);
                if (job != null) {
                    stopped |= jobExecutionService.stopJob(job, request.getStopType(), request.getSourceVids(),
                            request.getReason(), request.getReasonDescription());
                }
            }
            return stopped;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public boolean postMessage(Job job, CommonConstants.JOB_MESSAGE message) throws JobServiceException {
        try {
            return jobExecutionService.postJobMessage(job, message);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * A site recovery test may always run; any other run needs the job enabled and licensed.
     */
    public boolean canRun(Job job, JobExecution.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType) {
        // The job is loaded again by id so the check sees stored state; an id that no longer
        // resolves gives false.
        Job localJob = gr.get(Job.class, job.getId());
        if (localJob == null) {
            return false;
        }
        // For a TEST run of a site recovery job only the license flag is consulted, not the
        // enabled state; a null licensed flag counts as false.
        if (localJob.isSiteRecovery() && siteRecoveryRunType == JobExecution.SITE_RECOVERY_RUN_TYPE.TEST) {
            return Boolean.TRUE.equals(localJob.getLicensed());
        }
        return localJob.getEnabledForProcessing();
    }

    public JobExecution getCurrentJobExecution(Job job) {
        // Ordering by id descending with a maximum of one picks the newest RUNNING execution; when
        // none is running the result is null.
        List<JobExecution> executions = gr.getMultipleByAttribute(JobExecution.class, Restriction.desc("id").max(1),
                "job", job, "state", JobExecution.STATE.RUNNING);
        return executions.isEmpty() ? null : executions.get(0);
    }

    public JobExecutionInfo getLatestExecutionStatus(Long groupId) throws JobServiceException {
        try {
            return jobExecutionService.getLatestExecutionStatus(groupId);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Jobs run after the given one: the jobs with an enabled schedule triggered by its end.
     */
    public List<Job> getTriggeredJobs(Job job) {
        String jobVid = InventoryTypeService.toVid(job);
        List<Job> result = new ArrayList<>();
        // Matches the enabled schedules whose triggerItem equals this job's vid.
        for (JobScheduleProperties schedule : gr.getMultipleByAttribute(JobScheduleProperties.class, null,
                "triggerItem", jobVid, "enabled", true)) {
            Job triggered = schedule.getJob();
            // Schedules without a job are ignored, and contains keeps one entry per job in order
            // of first match. For example, a job with two schedules triggered by this job appears
            // once.
            if (triggered != null && !result.contains(triggered)) {
                result.add(triggered);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------------
    // Locks
    // ------------------------------------------------------------------------

    public String lockJobForEditing(Job job) throws JobServiceException {
        // The lock methods delegate to manageJobLockingOperation without checks of their own; the
        // running-job variants take an id instead of a Job.
        return manageJobLockingOperation.lockJobForEditing(job);
    }

    public String lockRunningJobForEditing(Long id) throws JobServiceException {
        return manageJobLockingOperation.lockRunningJobForEditing(id);
    }

    public boolean isLockedRunningJobForEditing(Long id) throws JobServiceException {
        return manageJobLockingOperation.isLockRunningJobForEditing(id);
    }

    public String refreshExclusiveLock(String uuid, Long id, boolean isEditRunningJob) throws JobServiceException {
        return manageJobLockingOperation.refreshExclusiveLock(uuid, id, isEditRunningJob);
    }

    public void dropExclusiveLock(String uuid) throws JobServiceException {
        manageJobLockingOperation.dropLock(uuid);
    }

    public boolean isLocked(String uuid, Long id, boolean isRunningJob) throws JobServiceException {
        return manageJobLockingOperation.isLocked(uuid, id, isRunningJob);
    }

    // ------------------------------------------------------------------------
    // Merging
    // ------------------------------------------------------------------------

    /**
     * Two jobs can be merged when they are different jobs of the same type and hypervisor and
     * neither of them runs.
     */
    public CanMergeJobServiceResponse canMergeJob(CanMergeJobServiceRequest request) {
        Job source = request.getSourceJob();
        Job target = request.getTargetJob();
        // Checks run in order and the first failure decides the message. A null job also gets the
        // same-job message, and ids are compared with equals, so two instances of one job count as
        // the same job.
        if (source == null || target == null || source.getId().equals(target.getId())) {
            return new CanMergeJobServiceResponse(false, Lang.get("services.job.merge.same.job"));
        }
        // Type and hypervisor type must both match; for example, two backup jobs on different
        // hypervisors are refused.
        if (source.getType() != target.getType() || source.getHvType() != target.getHvType()) {
            return new CanMergeJobServiceResponse(false, Lang.get("services.job.merge.different.type"));
        }
        // Running state is consulted last, and only for pairs that passed the other checks.
        if (jobExecutionService.isRunningNow(source) || jobExecutionService.isRunningNow(target)) {
            return new CanMergeJobServiceResponse(false, Lang.get("services.job.merge.running"));
        }
        return new CanMergeJobServiceResponse(true, null);
    }

    /**
     * Moves the objects of the source job that the target job does not hold yet into the target job
     * and removes the source job, keeping its backups.
     */
    public MergeJobResponseDto mergeJob(MergeJobServiceRequest request) throws JobServiceException {
        try {
            // Both jobs are loaded by id. An id that does not resolve gives null, which
            // canMergeJob answers so that a FAILED response is returned rather than an exception.
            Job source = gr.get(Job.class, request.getSourceJobId());
            Job target = gr.get(Job.class, request.getTargetJobId());
            CanMergeJobServiceResponse canMerge = canMergeJob(new CanMergeJobServiceRequest(source, target));
            if (!canMerge.isCanMerge()) {
                return new MergeJobResponseDto().setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED).setMessage(canMerge.getMessage());
            }
            // The copy into the target happens in one gr.write callback, and the source is removed
            // only after it returns.
            gr.write(() -> {
                Job localTarget = gr.reattach(target);
                Job localSource = gr.reattach(source);
                // The target's source vids are collected first so that objects the target already
                // holds are skipped.
                Set<String> targetVids = localTarget.getObjects().stream().map(JobObject::getSourceVid).collect(Collectors.toSet());
                // New positions continue after the existing ones: a target with 3 objects gets
                // copies at positions 3, 4 and so on.
                int position = localTarget.getObjects().size();
                for (JobObject jo : localSource.getObjects()) {
                    if (targetVids.contains(jo.getSourceVid())) {
                        continue;
                    }
                    // A fresh JobObject is built field by field, leaving the source's own object
                    // with the source job until that job is removed.
                    JobObject copy = new JobObject();
                    copy.setSourceVid(jo.getSourceVid()).setPosition(position++);
                    copy.setTargetVid(jo.getTargetVid()).setTargetStorageVid(jo.getTargetStorageVid())
                            .setTargetStorageCurrentVid(jo.getTargetStorageCurrentVid())
                            .setTargetName(jo.getTargetName()).setTargetCurrentName(jo.getTargetCurrentName())
                            .setSavepointVid(jo.getSavepointVid()).setCredentialVid(jo.getCredentialVid())
                            .setCustomState(jo.getCustomState());
                    copy.setFlags(jo.getFlags());
                    localTarget.addObject(copy);
                }
                // The target's merge slot is cleared as part of the same save.
                localTarget.setMergeJobSlot(null);
                gr.save(localTarget);
            });
            // Removal passes keepPhysicalItems=true, so the source job is removed but its physical
            // items stay.
            removeJobOperation.run(source, true);
            return new MergeJobResponseDto().setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.SUCCESS);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    // ------------------------------------------------------------------------
    // Lookups
    // ------------------------------------------------------------------------

    @Transactional(readOnly = true)
    public Job.TYPE getJobType(Long id) {
        return jobDao.getJobType(id);
    }

    public Map<Long, String> getJobNames() {
        return jobDao.getJobNames();
    }

    public int getJobTotal() {
        return gr.getInstanceCount(Job.class);
    }

    public List<Job> getByName(String name) {
        return gr.getMultipleByAttribute(Job.class, null, Job.NAME_FIELD, name);
    }

    public List<Job> getByGroup(List<Group> groups) {
        List<Job> jobs = new ArrayList<>();
        for (Group group : groups) {
            // Groups are queried one at a time, so a group listed twice returns its jobs twice.
            jobs.addAll(gr.getMultipleByAttribute(Job.class, null, Job.GROUP_FIELD, group));
        }
        return jobs;
    }

    public List<Job> getAllInGroupsSortedByName(Collection<Group> groups) {
        List<Job> jobs = getByGroup(new ArrayList<>(groups));
        // Sorted by name ignoring case, e.g. "alpha", "Beta", "gamma".
        jobs.sort(Comparator.comparing(Job::getName, String.CASE_INSENSITIVE_ORDER));
        return jobs;
    }

    /**
     * Jobs with at least one enabled schedule that runs by time (not triggered by another job).
     */
    @Transactional(readOnly = true)
    public List<Job> getJobsWithSchedule() {
        List<Job> result = new ArrayList<>();
        for (Job job : gr.getAll(Job.class)) {
            for (JobScheduleProperties schedule : job.getJobSchedules()) {
                // A schedule qualifies only if enabled is TRUE (null counts as off), it has no
                // trigger item, and it has a type. break adds each job once however many of its
                // schedules qualify.
                if (Boolean.TRUE.equals(schedule.getEnabled()) && schedule.getTriggerItem() == null && schedule.getType() != null) {
                    result.add(job);
                    break;
                }
            }
        }
        return result;
    }

    @Transactional(readOnly = true)
    public List<NextTriggeredRunInfo> getJobsWithNextTriggeredRun() {
        List<NextTriggeredRunInfo> result = new ArrayList<>();
        for (JobScheduleProperties schedule : gr.getAll(JobScheduleProperties.class)) {
            if (schedule.getNextTriggeredRun() != null && Boolean.TRUE.equals(schedule.getEnabled())) {
                // Hibernate.unproxy returns the entity behind a lazy proxy, so
                // NextTriggeredRunInfo holds a real Job instance that the cast accepts.
                result.add(new NextTriggeredRunInfo((Job) Hibernate.unproxy(schedule.getJob()), schedule));
            }
        }
        return result;
    }

    /**
     * The enabled schedules of a job in the form the schedule service computes with.
     */
    @Transactional(readOnly = true)
    public List<Schedule> getEnabledSchedulesFor(Job job) {
        // Null entries produced by toSchedules are dropped from the list.
        return jobSchedulingService.toSchedules(gr.reattach(job)).stream()
                .filter(s -> s != null)
                .collect(Collectors.toList());
    }

    /**
     * Whether any time based schedule of any job starts within the given minutes of the
     * schedule's next run.
     */
    @Transactional(readOnly = true)
    public boolean hasScheduleConflicts(Schedule schedule, int withinMinutes) {
        // The given schedule's next run is the reference point; a schedule without a next run
        // conflicts with nothing.
        DateTime next = jobSchedulingService.getNextRun(schedule);
        if (next == null) {
            return false;
        }
        // Only jobs with a time based schedule are compared, each through all of its enabled
        // schedules, and the first match returns true.
        for (Job job : getJobsWithSchedule()) {
            for (Schedule jobSchedule : getEnabledSchedulesFor(job)) {
                DateTime jobNext = jobSchedulingService.getNextRun(jobSchedule);
                // The window is computed in long, so a large minute count does not overflow int.
                // The window is inclusive and works in both directions: with 15 minutes, runs at
                // 10:00 and 10:15 conflict, while 10:00 and 10:15:01 do not.
                if (jobNext != null && Math.abs(jobNext.getMillis() - next.getMillis()) <= withinMinutes * 60_000L) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<Job.TYPE> collectCanViewJobTypes() {
        List<Job.TYPE> types = new ArrayList<>();
        for (Job.TYPE type : Job.TYPE.values()) {
            // For every type, the authentication is read from the current thread's security
            // context, and the type is listed when the security check grants view.
            if (jobSecurityCheckService.hasView(SecurityContextHolder.getContext().getAuthentication(), type)) {
                types.add(type);
            }
        }
        return types;
    }

    public List<Long> getJobIdsBySourceVid(String sourceVid) {
        // Several objects of one job with the same source vid give a single id; ids keep the order
        // of first appearance.
        return gr.getMultipleByAttribute(JobObject.class, null, "sourceVid", sourceVid).stream()
                .map(jo -> jo.getJob().getId()).distinct().collect(Collectors.toList());
    }

    public boolean hasAnyImmutableBackup(Long[] jobIdList) {
        return jobDao.hasAnyImmutableBackup(jobIdList);
    }

    public boolean isSupportScheduleRetention(Job.TYPE type) {
        // Looks the type up in the fixed set of BACKUP, BACKUP_COPY and REPLICATION; any other
        // type, or null, gives false.
        return SCHEDULE_RETENTION_JOB_TYPES.contains(type);
    }

    /**
     * Whether the last run of the job recorded which retention it applied.
     */
    public boolean hasLastRunSavepointRetentionSettingInfo(Job job) throws JobServiceException {
        try {
            JobExecution last = jobExecutionService.getLastExecution(job);
            // Any one of three records counts: the flag to reuse the last run's retention, a
            // custom keep type, or a schedule id stored with the execution.
            return last != null && (last.getUseLastRunSavepointRetentionSetting() || last.getCustomKeepSavepointType() != null
                    || last.getJobExecutionScheduleId() != null);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * A replication job whose sources are backups replicates from the backup repository.
     */
    public boolean isReplicationFromBackup(Job job) {
        if (job.getType() != Job.TYPE.REPLICATION) {
            return false;
        }
        // An explicit fromBackup flag wins; the answer is inferred from the objects only when the
        // flag is null.
        if (job.getFromBackup() != null) {
            return job.getFromBackup();
        }
        List<JobObject> objects = collectJobObjectsByJob(job);
        // The first object by ascending id decides, and a job without objects is not from backup.
        return !objects.isEmpty() && InventoryTypeService.isBackup(objects.get(0).getSourceVid());
    }

    /**
     * Transporters are detected at the start of a run unless the options fix them.
     */
    public boolean isAutomaticDetectionRequiredOnJobStart(Job.TYPE type, JobOptions jobOptions) {
        // Detection is needed unless the options name a transporter type other than AUTO; null
        // options or a null type both mean detection.
        return jobOptions == null || jobOptions.getTransporterType() == null
                || jobOptions.getTransporterType() == JobOptions.TRANSPORTER_TYPE.AUTO;
    }

    public TransporterHost getProxyTransporter(JobOptions jobOptions) {
        // Returns the proxy transporter as stored; null options, or options without one, give
        // null.
        return jobOptions == null ? null : jobOptions.getProxyTransporterHost();
    }

    /**
     * Infrastructure refresh before a run may be switched off in the settings.
     */
    public boolean shouldSkipInfrastructureRefresh() {
        // Reads the boolean setting with false as default, so the refresh runs unless the setting
        // is switched on.
        return settingsService.getBooleanValue("system.job.skip.infrastructure.refresh", false);
    }

    /**
     * The job name, uuid and template flag recorded with a savepoint through the step that made
     * it; EMPTY when that step is gone.
     */
    public GetSavepointMetadataInfoResponse getSavepointMetadataInfo(Savepoint savepoint, CommonConstants.HvType hvType) {
        // EMPTY is returned when the savepoint or its step id is null, when the step no longer
        // exists, or when the step has no job.
        if (savepoint == null || savepoint.getJobExecutionStepId() == null) {
            return GetSavepointMetadataInfoResponse.EMPTY;
        }
        JobExecutionStep step = gr.get(JobExecutionStep.class, savepoint.getJobExecutionStepId());
        if (step == null || step.getJob() == null) {
            return GetSavepointMetadataInfoResponse.EMPTY;
        }
        // The template flag comes from the step's source, resolved by vid; a source that is not a
        // VirtualMachine counts as not a template.
        Object source = InventoryUtils.get(gr, step.getSourceVid());
        boolean isTemplate = source instanceof VirtualMachine && ((VirtualMachine) source).isVmTemplate();
        return new GetSavepointMetadataInfoResponse(step.getJob().getName(), step.getJob().getUuid(), isTemplate);
    }

    public String getDefaultCredentialForJobObject(String sourceVid) {
        // Objects are read newest first by id and the first one with a credential wins, so the
        // most recently created object that names a credential decides; if none names one, the
        // result is null.
        for (JobObject jo : gr.getMultipleByAttribute(JobObject.class, Restriction.desc("id"), "sourceVid", sourceVid)) {
            if (jo.getCredentialVid() != null) {
                return jo.getCredentialVid();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // Job objects
    // ------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    public List<? extends SourceObject> getSourceObjects(Job job) {
        Job localJob = gr.reattach(job);
        // For site recovery jobs the sources are the objects of all actions, in action order;
        // other jobs return their own object list.
        if (localJob.isSiteRecovery()) {
            List<SourceObject> objects = new ArrayList<>();
            for (SiteRecoveryAction action : localJob.getActions()) {
                objects.addAll(action.getObjects());
            }
            return objects;
        }
        return localJob.getObjects();
    }

    /**
     * The objects of the job followed by the child objects that runs derived from them.
     */
    public List<? extends SourceObject> getSourceObjectsIncludeChildren(Job job) {
        Job localJob = gr.reattach(job);
        // A new list is built so the child objects can be appended after the job's sources.
        List<SourceObject> objects = new ArrayList<>(getSourceObjects(localJob));
        objects.addAll(localJob.getChildObjects());
        return objects;
    }

    public List<? extends SourceObject> getChildrenFromParentSourceObject(SourceObject sourceObject) {
        // Only a JobObject can have children; any other source object gives an immutable empty
        // list.
        if (!(sourceObject instanceof JobObject)) {
            return Collections.emptyList();
        }
        return gr.getMultipleByAttribute(ChildJobObject.class, Restriction.asc("id"), "parentJobObject", sourceObject);
    }

    public List<SourceObject> resolveExecutionOrder(Job job) throws JobServiceException {
        return resolveJobObjectProcessingOrderOperation.run(job);
    }

    public List<JobObject> collectJobObjectsByJob(Job job) {
        // Objects come back ordered by ascending id, and isReplicationFromBackup relies on this
        // order when it reads the first object.
        return gr.getMultipleByAttribute(JobObject.class, Restriction.asc("id"), "job", job);
    }

    public JobObject collectJobObjectBySourceVidAndJob(String sourceVid, Job job) {
        return gr.getSingleByAttribute(JobObject.class, null, "sourceVid", sourceVid, "job", job);
    }

    public JobObject getJobObjectFromTargetVid(Job job, String targetVid) {
        return gr.getSingleByAttribute(JobObject.class, null, "targetVid", targetVid, "job", job);
    }

    public String getSourceVidFromTargetVid(Job job, String targetVid) {
        JobObject jo = getJobObjectFromTargetVid(job, targetVid);
        // A target vid that matches no object of the job gives null.
        return jo == null ? null : jo.getSourceVid();
    }

    /**
     * Job objects whose target is one of the given vids, of jobs of the given type (any type for
     * null).
     */
    public List<JobObject> collectJobObjectsByTargetVidList(String[] targetVidList, Job.TYPE jobType) {
        List<JobObject> result = new ArrayList<>();
        for (String targetVid : targetVidList) {
            for (JobObject jo : gr.getMultipleByAttribute(JobObject.class, null, "targetVid", targetVid)) {
                // A null jobType accepts objects of every job type; results follow the order of
                // targetVidList.
                if (jobType == null || jo.getJob().getType() == jobType) {
                    result.add(jo);
                }
            }
        }
        return result;
    }

    public List<Job> collectJobsByTargetVidList(String[] targetVidList, Job.TYPE jobType) {
        // distinct keeps one entry per job, in order of first appearance.
        return collectJobObjectsByTargetVidList(targetVidList, jobType).stream().map(JobObject::getJob).distinct()
                .collect(Collectors.toList());
    }

    public String getReplicationSourceVidFromTargetVid(String targetVid) {
        List<JobObject> objects = collectJobObjectsByTargetVidList(new String[]{targetVid}, Job.TYPE.REPLICATION);
        // When several replication objects share the target, the first one the query returns is
        // used.
        return objects.isEmpty() ? null : objects.get(0).getSourceVid();
    }

    public String getRealtimeReplicationSourceVidFromTargetVid(String targetVid) {
        List<JobObject> objects = collectJobObjectsByTargetVidList(new String[]{targetVid}, Job.TYPE.REAL_TIME_REPLICATION);
        return objects.isEmpty() ? null : objects.get(0).getSourceVid();
    }

    public Pair<VirtualMachine, Job> getReplicationSourceVmAndJobFromTargetVid(String targetVid, Job.TYPE jobType) {
        List<JobObject> objects = collectJobObjectsByTargetVidList(new String[]{targetVid}, jobType);
        if (objects.isEmpty()) {
            return null;
        }
        JobObject jo = objects.get(0);
        Object source = InventoryUtils.get(gr, jo.getSourceVid());
        // No matching object gives null. Otherwise the pair always carries the job, with a null VM
        // when the source does not resolve to a VirtualMachine.
        return new ImmutablePair<>(source instanceof VirtualMachine ? (VirtualMachine) source : null, jo.getJob());
    }

    /**
     * The targets (replicas, recovered VMs, backups) that the objects of a job made.
     */
    public List<Identifiable> collectTargetItemsFromJob(Job job, boolean includeInaccessible) {
        List<Identifiable> targets = new ArrayList<>();
        for (SourceObject so : getSourceObjectsIncludeChildren(job)) {
            String targetVid = so.getTargetVid();
            // Objects whose target vid is null or empty are skipped before any lookup.
            if (targetVid == null || targetVid.isEmpty()) {
                continue;
            }
            Object target = InventoryUtils.get(gr, targetVid);
            // Accessibility filters only Hierarchical targets. A non-Hierarchical Identifiable is
            // always kept, and includeInaccessible=true also keeps inaccessible Hierarchical ones.
            // A null lookup result, or anything that is not Identifiable, is dropped.
            if (target instanceof Identifiable && (includeInaccessible || !(target instanceof com.company.product.services.core.model.Hierarchical)
                    || ((com.company.product.services.core.model.Hierarchical) target).isAccessible())) {
                targets.add((Identifiable) target);
            }
        }
        return targets;
    }

    /**
     * The targets of the jobs of a group, limited to a hypervisor and job type when given.
     */
    public List<Identifiable> collectTargetItemsFromGroup(Group group, boolean includeInaccessible, CommonConstants.HvType hvType,
                                                          Job.TYPE jobType) throws JobServiceException {
        try {
            List<Identifiable> targets = new ArrayList<>();
            for (Job job : getByGroup(Collections.singletonList(group))) {
                // A null hypervisor type or job type matches every job. Failures anywhere,
                // including target lookups, are wrapped in JobServiceException.
                if ((hvType == null || job.getHvType() == hvType) && (jobType == null || job.getType() == jobType)) {
                    targets.addAll(collectTargetItemsFromJob(job, includeInaccessible));
                }
            }
            return targets;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public GetDependentJobsResponse getDependentJobs(GetDependentJobsRequest request) throws JobServiceException {
        return getDependentJobsOperation.run(request);
    }

    /**
     * Whether the job refers to the vid as a source (object or container) or target, or through a
     * schedule trigger.
     */
    public CheckJobContainsReferencesResponse checkJobContainsReferences(CheckJobContainsReferencesRequest request) throws JobServiceException {
        try {
            Job job = gr.reattach(request.getJob());
            String vid = request.getVid();
            List<String> locations = new ArrayList<>();
            Job.FILTER_TYPE filter = request.getFilter();
            // The filter excludes rather than selects: TARGETS skips the source checks, SOURCES
            // skips the target checks, and any other value, null included, runs both.
            if (filter != Job.FILTER_TYPE.TARGETS) {
                for (SourceObject so : getSourceObjects(job)) {
                    if (vid.equals(so.getSourceVid())) {
                        locations.add(Lang.get("services.job.reference.source"));
                        break;
                    }
                }
                // A container match adds its own location; null containers are treated as none.
                if (job.getContainers() != null && job.getContainers().stream().anyMatch(c -> vid.equals(c.getSourceVid()))) {
                    locations.add(Lang.get("services.job.reference.container"));
                }
            }
            if (filter != Job.FILTER_TYPE.SOURCES) {
                for (SourceObject so : getSourceObjects(job)) {
                    // Storage, LU and target vids all count as target references; break reports
                    // the target location once however many objects match.
                    if (vid.equals(so.getTargetStorageVid()) || vid.equals(so.getTargetLuVid()) || vid.equals(so.getTargetVid())) {
                        locations.add(Lang.get("services.job.reference.target"));
                        break;
                    }
                }
            }
            // Schedule triggers are searched only when the request asks for them.
            if (request.isIncludeScheduleInfo()) {
                for (JobScheduleProperties schedule : job.getJobSchedules()) {
                    if (vid.equals(schedule.getTriggerItem())) {
                        locations.add(Lang.get("services.job.reference.schedule"));
                        break;
                    }
                }
            }
            // The flag is true exactly when at least one location was added; the list holds
            // localized labels in the order source, container, target, schedule.
            return new CheckJobContainsReferencesResponse(!locations.isEmpty(), locations);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    // ------------------------------------------------------------------------
    // Custom states, history
    // ------------------------------------------------------------------------

    public void cleanupCustomStatesForAllJobs() {
        for (Job job : gr.getAll(Job.class)) {
            // Each job is cleaned in its own try. A failure goes to the alerter and the loop moves
            // on, so one failing job does not stop the rest.
            try {
                jobOperationUtilityService.cleanupCustomStates(job);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Removes the job executions that finished longer ago than the history setting allows.
     */
    public void startExpiredJobHistoryCleanup() {
        jobExecutionService.killExpiredJobExecutions();
    }

    // ------------------------------------------------------------------------
    // Replication state, data consistency, real-time replication
    // ------------------------------------------------------------------------

    /**
     * An unknown job has no replicas to check.
     */
    public List<ReplicaStateDto> checkReplicationState(Long jobId, String[] sourceVids, Object runType) {
        Job job = gr.get(Job.class, jobId);
        // A job id that no longer resolves yields an empty list rather than an exception.
        if (job == null) {
            return Collections.emptyList();
        }
        return checkReplicaStates(job, sourceVids);
    }

    public List<ReplicaStateDto> checkReplicationState(JobDto jobDto, String[] sourceVids) {
        // Only the DTO's id is passed on, with the run type set to null.
        return checkReplicationState(jobDto.getId(), sourceVids, null);
    }

    /**
     * Reports for each replica whether it is in failover state (powered on), so that a failback or
     * a new replication can tell the user first.
     */
    private List<ReplicaStateDto> checkReplicaStates(Job job, String[] sourceVids) {
        List<ReplicaStateDto> result = new ArrayList<>();
        // A null sourceVids means every object of the job; otherwise only the listed sources are
        // kept, checked against a set.
        Set<String> wanted = sourceVids == null ? null : new HashSet<>(java.util.Arrays.asList(sourceVids));
        for (JobObject jo : collectJobObjectsByJob(job)) {
            // && binds tighter than ||, so an object without a target vid is skipped whether or
            // not a filter is given.
            if (wanted != null && !wanted.contains(jo.getSourceVid()) || jo.getTargetVid() == null) {
                continue;
            }
            Object replica = InventoryUtils.get(gr, jo.getTargetVid());
            // FAILOVER requires the replica to resolve to a VmSummaryProvider whose power state is
            // ON; an unresolved replica, or one in any other power state, is NORMAL.
            boolean poweredOn = replica instanceof com.company.product.services.hypervisor.interfaces.VmSummaryProvider
                    && ((com.company.product.services.hypervisor.interfaces.VmSummaryProvider) replica).getPowerState()
                    == com.company.product.services.hypervisor.interfaces.VmSummaryProvider.POWER_STATE.ON;
            result.add(new ReplicaStateDto().setSourceVid(jo.getSourceVid()).setReplicaVid(jo.getTargetVid())
                    .setState(poweredOn ? CheckReplicationStateResponse.STATE.FAILOVER : CheckReplicationStateResponse.STATE.NORMAL));
        }
        return result;
    }

    /**
     * Clears the failover state of replicas so that the next replication overwrites them.
     */
    public void resetReplicationState(List<ReplicaStateDto> replicaStates, boolean isPowerOnSourceVm) throws JobServiceException {
        try {
            // All flag changes happen inside one gr.write callback, and the alert is sent only
            // after that callback returns without throwing.
            gr.write(() -> {
                for (ReplicaStateDto state : replicaStates) {
                    // Every job object with this replica as its target, across all jobs, gets
                    // FORCE_INITIAL_RUN_IF_NO_TARGET set to false and is saved.
                    for (JobObject jo : gr.getMultipleByAttribute(JobObject.class, null, "targetVid", state.getReplicaVid())) {
                        jo.setFlag(SourceObject.FORCE_INITIAL_RUN_IF_NO_TARGET, false);
                        gr.save(jo);
                    }
                }
            });
            alerter.l7info("services.job.replication.state.reset", replicaStates.size(), isPowerOnSourceVm);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Jobs whose objects have the data consistency check switched on.
     */
    public List<Job> getDataConsistencyCheckRequiredJobs() {
        List<Job> jobs = new ArrayList<>();
        for (Job job : gr.getAll(Job.class)) {
            // The type is checked first, so job objects are queried only for REAL_TIME_REPLICATION
            // jobs. One object whose flag is TRUE is enough, and null counts as off.
            if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION
                    && collectJobObjectsByJob(job).stream().anyMatch(jo -> Boolean.TRUE.equals(jo.getDataConsistencyCheckEnabled()))) {
                jobs.add(job);
            }
        }
        return jobs;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public EnableDataConsistencyCheckResponseDto enableDataConsistencyCheck(Job job) throws JobServiceException {
        try {
            Job localJob = gr.reattach(job);
            int count = 0;
            // Every object of the job is switched on, including those already enabled, so the
            // count is the number of objects: 4 objects give 4 even if 3 were already on.
            for (JobObject jo : localJob.getObjects()) {
                jo.setDataConsistencyCheckEnabled(true);
                count++;
            }
            // The job is saved, not each object separately.
            gr.save(localJob);
            return new EnableDataConsistencyCheckResponseDto().setJobId(localJob.getId()).setEnabledObjectCount(count);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Runs the jobs that need a data consistency check; an automatic run skips jobs that run now.
     */
    public void runDataConsistencyCheck(boolean automatic) throws JobServiceException {
        for (Job job : getDataConsistencyCheckRequiredJobs()) {
            // Only an automatic run skips jobs that are running now; a manual call queues runs for
            // them too.
            if (automatic && jobExecutionService.isRunningNow(job)) {
                continue;
            }
            // The run goes through run(), so the ad hoc license check applies for each job, and a
            // JobServiceException for one job stops the jobs after it.
            run(new RunJobRequest().setJobIds(new Long[]{job.getId()}).setRunType(JobRunTask.RUN_TYPE.ALL));
        }
    }

    public TransporterHost detectJournalServiceTransporter(String replicaVid) throws JobServiceException {
        try {
            return realtimeReplicationJobService.detectJournalServiceTransporter(replicaVid);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public com.company.product.api.plugin.features.realtime.replication.model.JournalExtent getLatestJournalExtent(String journalServiceHost,
                                                                                                               String replicaVid) throws JobServiceException {
        try {
            // The resolved replica is cast to the VMware VirtualMachine model; any other object
            // fails the cast, and the failure surfaces as JobServiceException.
            Object replica = InventoryUtils.get(gr, replicaVid);
            return realtimeReplicationJobService.getLatestJournalExtent(
                    (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) replica, journalServiceHost);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(String journalServiceHost, String replicaVid, Long startTime,
                                                                      Long endTime, int startCount, int itemCount, int retry)
            throws JobServiceException {
        try {
            // Arguments are passed on unchanged; startCount, itemCount and retry are not checked
            // here.
            return realtimeReplicationJobService.getRealtimeRecoveryPoints(journalServiceHost, replicaVid, startTime, endTime,
                    startCount, itemCount, retry);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    private static boolean isSame(Identifiable a, Identifiable b) {
        // Items are compared by id, so different instances with the same id match. A null item, or
        // a null id on a, never matches.
        return a != null && b != null && a.getId() != null && a.getId().equals(b.getId());
    }
}
