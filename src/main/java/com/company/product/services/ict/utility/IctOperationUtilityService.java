/*
 * Drives an ICT run for one job or site recovery action. collectOperation.collectChanges checks
 * each of the parent's source objects, and applyOperation.apply is called only when something
 * changed. Both runs are transactional and roll back on any Throwable, and every failure reaches
 * the caller as an IctServiceException. Only the job run takes a lock. The helper methods give the
 * collect operations the job, the hv type and the log prefix of either kind of parent.
 */
package com.company.product.services.ict.utility;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.CheckIctChangesResponse;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.integration.AbstractApplyIctChangesOperation;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The ICT run that the hypervisor integrations share: collect the changes of the source objects of
 * a job or site recovery action with the collect operation of their type, then apply them.
 */
@Service
public class IctOperationUtilityService {

    @Autowired
    private GenericResolver gr;

    /**
     * Provides the exclusive job lock used by runIctOnJob.
     */
    @Autowired
    private LockService lockService;

    /**
     * Runs under an exclusive lock on the job; a job that is busy is left for the next run.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void runIctOnJob(RunIctOnJobRequest request, AbstractCollectIctChangesOperation collectOperation,
            AbstractApplyIctChangesOperation applyOperation, LockOwner lockOwner, Alerter alerter) throws IctServiceException {
        Job job = gr.reattach(request.getJob());
        LockResult lock = null;
        try {
            // The exclusive lock covers both collect and apply. The finally block releases it on
            // every path, including the early return when the lock is not granted.
            lock = lockService.lock(LockRequest.exclusive(job, lockOwner, true, 0, 0, LockingConstants.LOCK_REASON.APPLY_ICT));
            // A busy job is not an error: an info line names the blocking activity and the run
            // ends without changes.
            if (lock.notGranted()) {
                alerter.l7info("services.job.ict.cannot.lock", job.getName(), LockUtils.getBlockingActivity(lock, gr));
                return;
            }
            CheckIctChangesResponse changes = collectOperation.collectChanges(job, job.getObjects(), request.getReason(),
                    JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()));
            // Apply is skipped when no source object yielded modifications.
            if (!changes.getModifications().isEmpty()) {
                applyOperation.apply(job, changes);
            }
        } catch (IctServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request, AbstractCollectIctChangesOperation collectOperation,
            AbstractApplyIctChangesOperation applyOperation) throws IctServiceException {
        try {
            // Unlike the job run, no lock is taken here, and the activity is always SITE_RECOVERY.
            SiteRecoveryAction action = gr.reattach(request.getAction());
            CheckIctChangesResponse changes = collectOperation.collectChanges(action, action.getObjects(), request.getReason(),
                    EventConstants.ACTIVITY.SITE_RECOVERY);
            if (!changes.getModifications().isEmpty()) {
                applyOperation.apply(action, changes);
            }
        } catch (IctServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * The job itself, or the job of a site recovery action.
     */
    public Job getJob(Identifiable sourceObjectParent) {
        // Any parent that is not a SiteRecoveryAction is cast to Job, so any other type throws
        // ClassCastException; getHvType follows the same rule.
        return sourceObjectParent instanceof SiteRecoveryAction ? ((SiteRecoveryAction) sourceObjectParent).getJob() : (Job) sourceObjectParent;
    }

    public CommonConstants.HvType getHvType(Identifiable sourceObjectParent) {
        return sourceObjectParent instanceof SiteRecoveryAction ? ((SiteRecoveryAction) sourceObjectParent).getHvType()
                : ((Job) sourceObjectParent).getHvType();
    }

    /**
     * Log lines of an ICT run start with the job or action they concern.
     */
    public Options createLogPrefixOptions(Identifiable sourceObjectParent) {
        return CustomOptions.prefixedBy(sourceObjectParent);
    }
}
