/*
 * Runs and checks ICT for jobs and source objects, choosing the path by job type. runIctOnJob
 * takes an exclusive lock on the job, logs an alert and returns if the lock is refused, does
 * nothing more for backup copy jobs, and hands each site recovery action to the integration
 * registered for that action's hypervisor type. validateSourceObject passes only backup-object
 * source vids on to the injected collect operation. Failures in those two methods, including
 * unsupported job or object types, leave as IctServiceException, and the remaining entry points
 * report their features as unsupported.
 */
package com.company.product.services.ict.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.operation.CollectJobIctChangesOperation;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DefaultIctServiceIntegration implements IctServiceIntegration {

    /**
     * Used only to describe the blocking activity in the alert when the job lock is refused.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private LockService lockService;

    @Autowired
    private CollectJobIctChangesOperation collectJobIctChangesOperation;

    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;

    /**
     * Supplies the integrations, keyed by hypervisor type, that site recovery actions are handed
     * to.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * One owner shared by every job lock this class takes.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Default ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        Job job = request.getJob();

        LockResult lock = null;
        try {
            // The lock is exclusive on the job and tagged with the APPLY_ICT reason, so two ICT
            // runs on the same job cannot both hold it.
            lock = lockService.lock(LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, true, 0, 0, LockingConstants.LOCK_REASON.APPLY_ICT));
            // A refused lock is not an error: the job name and blocking activity are logged and
            // the method returns, and the finally block still runs.
            if (lock.notGranted()) {
                alerter.l7info(
                        "services.job.ict.cannot.lock",
                        new Object[]{job.getName(), LockUtils.getBlockingActivity(lock, gr)});
                return;
            }
            switch (job.getType()) {

                // Backup copy jobs get no job-level pass here, so the lock is only taken and
                // released.
                case BACKUP_COPY:
                    break;

                case SITE_RECOVERY:
                    List<SiteRecoveryAction> actions = siteRecoveryActionService.getByJob(job);
                    for (SiteRecoveryAction action : actions) {
                        // Actions without a hypervisor type have no integration to hand off to, so
                        // they are skipped.
                        if (CommonConstants.HvType.NONE.equals(action.getHvType())) {
                            continue;
                        }
                        // Each request carries the caller's reason and a false flag, and the first
                        // action that fails stops the loop and fails the whole call.
                        IctServiceIntegration ictServiceIntegration = integrationLocatorService.getIntegrations(IctServiceIntegration.class).get(action.getHvType());
                        RunIctOnSiteRecoveryActionRequest runIctRequest = new RunIctOnSiteRecoveryActionRequest(action, request.getReason(), false);
                        ictServiceIntegration.runIctOnSiteRecoveryAction(runIctRequest);
                    }
                    break;

                default:
                    throw new FeatureNotSupportedException();
            }

        } catch (Throwable t) {
            // Catching Throwable also wraps the FeatureNotSupportedException from the default
            // branch, so callers see only IctServiceException.
            throw new IctServiceException(t);
        } finally {
            // Runs on every exit, including the early return after a refused lock.
            lockService.unlock(lock);
        }
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        // Always throws, and unlike runIctOnJob the exception is not wrapped in
        // IctServiceException here.
        throw new FeatureNotSupportedException("ICT for non-hypervisor site recovery actions is not implemented");

    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {

        try {
            String sourceVid = request.getSourceObject().getSourceVid();
            // The type is read from the vid alone; anything other than a backup object is rejected
            // before the collect operation runs, and that rejection also surfaces as
            // IctServiceException.
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(sourceVid);
            if (!InventoryUtils.is(typeInfo, ResourceConstants.TYPE.BACKUP_OBJECT)) {
                throw new FeatureNotSupportedException();
            }

            return collectJobIctChangesOperation.checkSourceObjectForIct(request);

        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Always false for this integration.
     */
    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        return false;
    }

    @Override
    public void runIctOnMonitoring(RunIctOnMonitoringRequest request) throws IctServiceException {
        // Overrides the interface's empty default, so monitoring ICT fails here instead of being
        // silently skipped.
        throw new FeatureNotSupportedException("Feature not supported");
    }
}
