/*
 * Handles ICT requests for physical jobs. A job run goes to IctOperationUtilityService with the
 * collect and apply operations, a fixed lock owner and the discovery alerter. Source-object
 * validation goes straight to the collect operation. Site recovery actions are rejected, and
 * replication from backup jobs is reported as unsupported.
 */
package com.company.product.hypervisors.physical.ict;

import com.company.product.hypervisors.physical.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.physical.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.IctServiceIntegration;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PhysicalIctIntegration implements IctServiceIntegration {
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private CollectJobIctChangesOperation collectJobIctChangesOperation;
    @Autowired
    private ApplyJobIctChangesOperation applyJobIctChangesOperation;
    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;
    /**
     * One static lock owner is shared by every job run of this integration, so all locks taken
     * here carry the same owner.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Physical ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        // Exceptions from the utility service pass through here without extra wrapping.
        ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation, DEFAULT_LOCK_OWNER, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        // Every site recovery request ends here with FeatureNotSupportedException, whatever the
        // request holds.
        throw new FeatureNotSupportedException("Site Recovery for Physical is not implemented");
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        // Any Throwable from the check, including errors, is wrapped in IctServiceException.
        try {
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        // Always false, so callers are told physical jobs cannot replicate from a backup job.
        return false;
    }
}
