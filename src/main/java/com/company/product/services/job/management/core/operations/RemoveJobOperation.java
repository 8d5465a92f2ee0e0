/*
 * Removes a job and the data tied to it. It stops the job's runs, takes an exclusive lock on the
 * job and checks through canRun that no other job depends on it. It then resets schedule entries
 * of other jobs that this job triggers. Next it deletes the job and its execution records and
 * removes its scheduling. Finally it either queues a system task to remove the job's targets or
 * marks their savepoints keep-forever, queues removal of custom states, clears alarms and raises a
 * JobRemovedEvent. The job lock is released in finally, and every failure reaches the caller as a
 * JobServiceException.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.CanRemoveJobResponse;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.events.JobRemovedEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class RemoveJobOperation extends AbstractJobManagementOperation {

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private EventService eventService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private GetDependentJobsOperation getDependentJobsOperation;

    @Autowired
    private ManageJobOperation manageJobOperation;

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    private JobSchedulePropertiesService jobSchedulePropertiesService;

    @Autowired
    private SavepointService savepointService;

    /**
     * canRun throws FeatureNotSupportedException for any job type outside this set, so removing
     * other types fails before anything is stopped in the schedule, deleted or queued beyond the
     * stop call.
     */
    private static final Set<Job.TYPE> SUPPORTED_TYPES = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS, Job.TYPE.BACKUP_COPY, Job.TYPE.FLASH_BOOT, Job.TYPE.REPLICA_FAILOVER,
            Job.TYPE.SITE_RECOVERY, Job.TYPE.REPLICA_FAILBACK, Job.TYPE.RECOVERY_VMS_FROM_TAPE,
            Job.TYPE.RECOVERY_ORACLE_DATABASE, Job.TYPE.REAL_TIME_REPLICATION, Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

    /**
     * Removes job and target VMs related to job
     *
     * @param job                job
     * @param keepPhysicalItems  true if physical items should be kept
     * @throws JobServiceException
     */
    public JobService.REMOVE_JOB_RESULT run(final Job job, boolean keepPhysicalItems) throws JobServiceException {

        // Declared outside the try so the finally block can release it; it is still null if
        // stopJob or lock throws first.
        LockResult lock = null;
        try {
            String reason = Lang.get("services.job.remove.stop.reason");
            // Stops every kind of run of the job (STOP_TYPE.ALL), tagged as a job removal with the
            // localized reason text, before the job is locked and checked.
            jobExecutionService.stopJob(job, JobRunTask.STOP_TYPE.ALL, null, JobRunTask.STOP_REASON.JOB_REMOVAL, reason);

            lock = lockService.lock(LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, true,
                    3, 4000,
                    LockingConstants.LOCK_REASON.DELETE));
            LockUtils.assertLocked(lock);

            // The dependency check runs through gr.readAndReturn; a negative answer aborts with a
            // localized error before any other job's schedule, the job itself or its targets are
            // changed.
            final CanRemoveJobResponse canRemoveResponse = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception { return (T) canRun(job); }
            });
            if (!canRemoveResponse.canRemove()) throw new JobServiceException(Lang.get("services.job.cannot.remove"));

            // Schedules of other jobs triggered by this one are reset before deletion; if their
            // locks are refused, CANNOT_LOCK is returned, the job stays in place and its own lock
            // is still released in finally.
            JobService.REMOVE_JOB_RESULT removeResult = resetLinkedJobsSchedule(job);
            if (removeResult != JobService.REMOVE_JOB_RESULT.OK) {
                return removeResult;
            }

            // Exactly one of these two is prepared: a target removal task when keepPhysicalItems
            // is false, or the list of target vids when it is true. Both, like the custom-state
            // task and schedule properties below, are gathered before the write block removes the
            // job they read from.
            TaskClosure closure = null;
            List<String> targetBoVidList = null;
            if (!keepPhysicalItems) {
                closure = jobOperationUtilityService.createRemovalTaskForJobTargets(job, BackupObject.REMOVE_ACTION.REMOVE_JOB);
            } else {
                targetBoVidList = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) jobOperationUtilityService.collectVidList(gr.reattach(job), false);
                    }
                });
            }

            TaskClosure customStateRemovalClosure = jobOperationUtilityService.createRemovalTaskForJobCustomStates(job);
            final List<JobScheduleProperties> jobScheduleProperties = jobSchedulePropertiesService.get(job);

            // Execution records of the job are removed before the job itself, within the same
            // write closure.
            gr.write(() -> {
                Job localJob = gr.reattach(job);
                jobExecutionService.removeByJob(localJob);
                gr.remove(localJob);
            });

            // Scheduling is removed with the properties captured before deletion, since the job
            // entity no longer exists at this point.
            jobSchedulingService.remove(job, jobScheduleProperties);

            // The target removal task is queued under the system account and named with the job's
            // name rather than run inside this call.
            if (closure != null) {
                String taskName = Lang.get("services.job.task.remove.job.target", job.getName());
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), closure);
            } else if (targetBoVidList != null && targetBoVidList.size() > 0) {
                alerter.l7info("services.job.task.update.sp.job.retention");
                savepointService.keepForeverByJobRetention(targetBoVidList);
            }

            if (customStateRemovalClosure != null) {
                String taskName = Lang.get("services.job.task.remove.job.custom.state", job.getName());
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), customStateRemovalClosure);
            }

            // Alarms are cleared by job id, then a JobRemovedEvent is raised whose description is
            // built from the job's type, target storage type and hv type.
            eventService.clearJobAlarms(null, false, job.getId());
            alerter.eventInfo(EventConstants.SOURCE.JOB,
                    new JobRemovedEvent(
                            job,
                            eventRenderingService.describe(
                                    JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()),
                                    job.getHvType(),
                                    null)));

            return JobService.REMOVE_JOB_RESULT.OK;

        } catch (Throwable t) {
            throw new JobServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Scans all jobs except the one being removed for schedule entries whose trigger item equals
     * this job's vid, and groups them per job. It locks those jobs for edit in one request and
     * resets exactly those entries through manageJobOperation. For example, if jobs A and B each
     * have one schedule triggered by the removed job, two lock requests are made and
     * resetSchedules runs twice, once per job with its single entry. It returns OK when nothing
     * matches or after the reset, and CANNOT_LOCK, with nothing reset, when the locks are not
     * granted.
     */
    private JobService.REMOVE_JOB_RESULT resetLinkedJobsSchedule(final Job job) throws Exception {
        final Map<Job, List<JobScheduleProperties>> jobSchedulesMapToProcess = new HashMap<>();
        final String excludeJobVid = InventoryTypeService.toVid(job);

        gr.read(() -> {
            Job excludeJob = gr.reattach(job);
            List<Job> allJobs = gr.getAll(Job.class);
            for (Job candidate : allJobs) {
                // Comparing ids skips the job being removed, so a schedule it triggers on itself
                // is left alone.
                if (excludeJob.getId().equals(candidate.getId())) {
                    continue;
                }
                List<JobScheduleProperties> jobSchedules = candidate.getJobSchedules();
                for (final JobScheduleProperties jobSchedule : jobSchedules) {
                    if (!excludeJobVid.equals(jobSchedule.getTriggerItem())) {
                        continue;
                    }
                    if (!jobSchedulesMapToProcess.containsKey(candidate)) {
                        jobSchedulesMapToProcess.put(candidate, new ArrayList<>());
                    }
                    jobSchedulesMapToProcess.get(candidate).add(jobSchedule);
                }
            }
        });

        if (jobSchedulesMapToProcess.isEmpty()) {
            return JobService.REMOVE_JOB_RESULT.OK;
        }

        List<LockRequest> jobsToLock = new ArrayList<>(jobSchedulesMapToProcess.size());
        jobsToLock.addAll(jobSchedulesMapToProcess.keySet().stream().map(
                lockCandidate -> LockRequest.exclusive(
                        lockCandidate,
                        DEFAULT_LOCK_OWNER,
                        true,
                        LockingConstants.LOCK_REASON.EDIT)).collect(Collectors.toList()));

        // All affected jobs are locked in a single call; if any request is not granted, no
        // schedule is reset.
        LockContainer locks = lockService.lock(jobsToLock, null);
        if (locks.notGranted()) {
            return JobService.REMOVE_JOB_RESULT.CANNOT_LOCK;
        }

        try {
            for (Job candidate : jobSchedulesMapToProcess.keySet()) {
                manageJobOperation.resetSchedules(candidate, jobSchedulesMapToProcess.get(candidate));
            }
        } finally {
            // The edit locks are released in finally, so they go even if a reset throws.
            lockService.unlock(locks);
        }

        return JobService.REMOVE_JOB_RESULT.OK;
    }

    /**
     * Runs in a read-only transaction. It builds a one-element vid list for the job and asks
     * getDependentJobsOperation for jobs depending on that vid, excluding the job itself and
     * schedule information, with filter ALL. allAreBlocking compares the blocking list size with
     * the candidate count; with one candidate, one blocking vid gives 1 == 1, so it is true.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public CanRemoveJobResponse canRun(final Job job) throws JobServiceException {
        try {
            final Job localJob = gr.reattach(job);
            if (!SUPPORTED_TYPES.contains(localJob.getType())) {
                throw new FeatureNotSupportedException();
            }
            final List<String> candidateItems = CollectionUtils.arl(InventoryTypeService.toVid(localJob));

            // Schedule links are left out here; run handles jobs triggered by this one separately
            // through resetLinkedJobsSchedule.
            GetDependentJobsRequest request = new GetDependentJobsRequest()
                    .setVidList(candidateItems)
                    .setExcludeJob(localJob)
                    .setExcludeScheduleInfo(true)
                    .setFilter(Job.FILTER_TYPE.ALL);

            GetDependentJobsResponse response = getDependentJobsOperation.run(request);
            return new CanRemoveJobResponse()
                    .setBlockingVidList(response.getBlockingVidList())
                    .setBlockingJobs(response.getBlockingJobs())
                    .setAllAreBlocking(response.getBlockingVidList().size() == candidateItems.size());

        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }
}
