package com.company.product.services.job.management.core.operations;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.SaveJobRetentionPolicyRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesResponse;
import com.company.product.services.job.management.core.events.JobEditedAlarm;
import com.company.product.services.job.management.core.events.JobModifiedEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageJobOperation extends AbstractJobModificationOperation {

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    private UpdateSavepointExpirationDateOnMigrateJobRetention updateSavepointExpirationDateOnMigrateJobRetention;

    /**
     * Only job schedules whose id appears in jobSchedules are reset, and unknown ids are ignored.
     * An empty list resets nothing, but the job is still saved and events are still raised.
     */
    public void resetSchedules(final Job job, List<JobScheduleProperties> jobSchedules) throws JobServiceException {
        runEditOperation(job, () -> gr.write(() -> {
            Job localJob = gr.reattach(job);
            List<Long> jobScheduleIds = jobSchedules.stream()
                    .map(JobScheduleProperties::getId)
                    .collect(Collectors.toList());

            for (JobScheduleProperties jobSchedule : localJob.getJobSchedules()) {
                if (jobScheduleIds.contains(jobSchedule.getId())) {
                    applyDefaultSchedule(jobSchedule);
                }
            }

            // This only ever sets the edited flag and never clears it.
            if (localJob.getJobOptions().hasEditChanges()) {
                localJob.setEdited(true);
            }

            gr.save(localJob);
        }));
        // Logged after the locked write has finished and the lock has been released.
        alerter.l7info(Options.prefixedBy(job), "services.job.reset.schedule");
    }

    public SaveJobSchedulesResponse saveSchedules(SaveJobSchedulesRequest request) throws JobServiceException {
        // Carries the savepoint list out of the lambda. It stays null unless schedule retention is
        // switched on in this request.
        AtomicReference<List<Long>> spList = new AtomicReference<>();
        runEditOperation(request.getJob(), () -> gr.write(() -> {
            Job job = gr.reattach(request.getJob());

            boolean hasChangedSavepointRetentionSettingSinceLastRun = false;
            // Migration runs only on the transition from off to on, not when retention is already
            // on.
            if (!job.getScheduleRetention() && request.isScheduleRetention()) {
                spList.set(updateSavepointExpirationDateOnMigrateJobRetention.run(job));
                hasChangedSavepointRetentionSettingSinceLastRun = true;

                // A failed policy reset is logged and does not stop the schedules from being
                // saved.
                try {
                    jobService.resetRetentionPolicyAfterSwitchToScheduleRetention(job.getJobOptions());
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            populateSchedules(job.getJobSchedules(), request.getSchedules(), false);
            if (job.getJobOptions().hasEditChanges()) {
                job.setEdited(true);
            }
            job.setScheduleRetention(request.isScheduleRetention());
            job.setPrioritySchedule(request.isPrioritySchedule());

            // If migration ran, the flag is already true. Otherwise it is derived from the
            // schedule changes.
            if (!hasChangedSavepointRetentionSettingSinceLastRun) {
                hasChangedSavepointRetentionSettingSinceLastRun = hasChangedSavepointRetentionSettingSinceLastRun(job, request.getSchedules(), null);
            }
            job.setHasChangedSavepointRetentionSettingSinceLastRun(hasChangedSavepointRetentionSettingSinceLastRun);
            gr.save(job);
        }));

        if (request.getSchedules() != null) {
            alerter.l7info(Options.prefixedBy(request.getJob()), "services.job.mini.edit.schedule",
                    RenderingUtils.prettyArray(request.getSchedules()));
        }
        return new SaveJobSchedulesResponse(spList.get());
    }

    public void saveRetentionPolicy(SaveJobRetentionPolicyRequest request) throws JobServiceException {
        runEditOperation(request.getJob(), () -> gr.write(() -> {
            Job job = gr.reattach(request.getJob());
            // This must be computed before applyRetentionPolicy, because it compares the stored
            // options with the requested policy.
            boolean hasChangedSavepointRetentionSettingSinceLastRun = jobService.hasLastRunSavepointRetentionSettingInfo(job)
                    && hasEditRetentionPolicy(job.getJobOptions(), request.getRetentionPolicy());
            job.setHasChangedSavepointRetentionSettingSinceLastRun(hasChangedSavepointRetentionSettingSinceLastRun);
            applyRetentionPolicy(false, job.getJobOptions(), request.getRetentionPolicy());
            if (job.getJobOptions().hasEditChanges()) {
                job.setEdited(true);
            }
            gr.save(job);
        }));

        if (request.getRetentionPolicy() != null) {
            alerter.l7info(Options.prefixedBy(request.getJob()), "services.job.mini.edit.retention", request.getRetentionPolicy().toString());
        }
    }

    public void removeSiteRecoveryAction(SiteRecoveryAction action, final boolean keepPhysicalItems) throws JobServiceException {
        Job job = getJob(action);
        runEditOperation(job, () -> gr.write(() -> {
            Job localJob = gr.reattach(job);

            // After a removal, every later action in list order moves down one place. For example,
            // removing position 2 from 1,2,3,4 leaves 1,2,3. This relies on list order matching
            // position order.
            boolean removed = false;
            Iterator<SiteRecoveryAction> iterator = localJob.getActions().iterator();
            while (iterator.hasNext()) {
                SiteRecoveryAction siteRecoveryAction = iterator.next();

                if (siteRecoveryAction.getId().equals(action.getId())) {
                    removeActionDetails(siteRecoveryAction, keepPhysicalItems);
                    iterator.remove();
                    removed = true;
                } else if (removed) {
                    siteRecoveryAction.setPosition(siteRecoveryAction.getPosition() - 1);
                }
            }

            gr.save(localJob);
        }));
    }

    public void changeSiteRecoveryActionPosition(SiteRecoveryAction action, Integer newPosition) throws JobServiceException {
        Job job = getJob(action);
        runEditOperation(job, () -> gr.write(() -> {
            Job localJob = gr.reattach(job);
            List<SiteRecoveryAction> actions = localJob.getActions();

            // Swaps positions. The moved action takes newPosition, and any action already holding
            // it takes the old position from the passed-in action. For example, moving from 2 to 4
            // puts the former holder of 4 at 2.
            for (SiteRecoveryAction siteRecoveryAction : actions) {
                if (siteRecoveryAction.getId().equals(action.getId())) {
                    siteRecoveryAction.setPosition(newPosition);
                } else if (siteRecoveryAction.getPosition().equals(newPosition)) {
                    siteRecoveryAction.setPosition(action.getPosition());
                }
            }

            gr.save(localJob);
        }));
    }

    /**
     * Resolves the owning job inside a read transaction, because the action may be detached.
     */
    private Job getJob(final SiteRecoveryAction action) throws JobServiceException {
        try {
            Job job = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    SiteRecoveryAction localAction = gr.reattach(action);
                    return (T) gr.reattach(localAction.getJob());
                }
            });
            return job;
        } catch (Exception e) {
            throw new JobServiceException(e);
        }
    }


    /**
     * Holds an exclusive EDIT lock on the job while the closure runs. Any failure, including from
     * alarms or events, is wrapped in JobServiceException.
     */
    private void runEditOperation(final Job job, ExecuteClosure closure) throws JobServiceException {
        LockResult lock = null;
        try {
            lock = lockService.lock(LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.EDIT));
            LockUtils.assertLocked(lock, "services.job.cant.lock");

            closure.execute();

            // The lock is released before alarms and events are raised, so those run outside it.
            lockService.unlock(lock);

            Job updatedJob = gr.reattach(job);
            // An edited job raises a JobEditedAlarm, and an unedited one has earlier such alarms
            // dismissed.
            if (updatedJob.getEdited()) {
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobEditedAlarm(updatedJob));
            } else {
                alerter.dismissAlarmsWithName(updatedJob, JobEditedAlarm.class);
            }
            alerter.eventInfo(EventConstants.SOURCE.JOB, new JobModifiedEvent(updatedJob, eventRenderingService.describe(
                    JobUtils.toEventActivity(updatedJob.getType(), updatedJob.getTargetStorageType()),
                    updatedJob.getHvType(), null)));
        } catch (Throwable t) {
            throw new JobServiceException(t);
        } finally {
            // Also releases the lock when the assertion or the closure throws. The lock is still
            // null here if lock() itself threw.
            lockService.unlock(lock);
        }
    }
}
