/*
 * Connects Office 365 jobs to the ICT service and is registered as a Spring service. A job check
 * goes to the shared utility service together with the collect and apply operations, a fixed lock
 * owner and the discovery alerter. Source object validation calls the collect operation directly
 * and converts any failure into IctServiceException. Site recovery is refused with an exception,
 * and replication from backup jobs is reported as unsupported.
 */
package com.company.product.hypervisors.office365.ict;

import com.company.product.hypervisors.office365.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.office365.ict.operation.CollectJobIctChangesOperation;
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
public class Office365IctIntegration implements IctServiceIntegration {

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
     * This static lock owner is shared by all instances and calls, so every job check started from
     * here locks under the same owner name.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        // The two operations and the lock owner are passed on unchanged; this class adds no step
        // before or after the utility call.
        ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation, DEFAULT_LOCK_OWNER, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        // Every call ends in this exception, and no field of the request is read.
        throw new FeatureNotSupportedException("Site Recovery for Office365 is not implemented");
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        }catch (Throwable t){
            throw new IctServiceException(t);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        // Always false for Office 365, whatever the job.
        return false;
    }
}
