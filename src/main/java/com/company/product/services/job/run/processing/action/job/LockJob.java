/*
 * Takes an exclusive run lock on the job in the main run and keeps the granted result in an
 * instance field, which the post run later unlocks. A refused lock raises a cannot-lock warning
 * listing the blocking reason, when one is known, and fails the main run. An exception during
 * locking or unlocking is logged and fails that step. Because the lock lives in the instance, the
 * main and post run must be called on the same instance.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.events.JobCannotLockEvent;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Holds the job exclusively for its run, so that it can be neither edited nor removed meanwhile:
 * the main run takes the lock and the post run gives it back. Edits made while it runs wait in
 * the save slot.
 */
@Component(LockJob.BEAN_NAME)
@Scope("prototype")
public class LockJob extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "LockJob";

    @Autowired
    private LockService lockService;

    /**
     * Set by the main run when the lock was granted; the post run releases it.
     */
    private LockResult lock;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        final Job job = request.getContext().getJob();
        try {
            // The lock is exclusive, keyed on the job and tagged with the run reason. The result
            // is stored only when granted, so a refused or failed lock leaves the field null.
            LockResult result = lockService.lock(LockRequest.exclusive(job, LockOwner.create(job), false,
                    LockingConstants.LOCK_REASON.RUN));
            if (result.notGranted()) {
                alarmCannotLock(job, result);
                return RunJobActionResponse.failed(Lang.get("services.jobrunner.job.action.lock.failed", job.getName()));
            }
            lock = result;
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        // The field is null when the main run was refused the lock, threw or never ran, or when
        // the lock was already released. Nothing is unlocked in those cases.
        if (lock == null) {
            return RunJobActionResponse.skipped();
        }
        try {
            lockService.unlock(lock);
            // The field is cleared only after unlock returns, so a repeated post run skips. If
            // unlock throws, the field still holds the lock.
            lock = null;
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Passes an empty reason list when the result has no first blocking lock, or that lock has no
     * reason. Otherwise it passes a one-element list with that reason.
     */
    private void alarmCannotLock(Job job, LockResult result) {
        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new JobCannotLockEvent(job,
                result.getFirstBlockingLockInfo() == null || result.getFirstBlockingLockInfo().getLockReason() == null
                        ? Collections.emptyList()
                        : Collections.singletonList(result.getFirstBlockingLockInfo().getLockReason())));
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
