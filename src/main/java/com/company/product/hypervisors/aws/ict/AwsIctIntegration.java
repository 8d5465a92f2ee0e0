/*
 * Connects the AWS hypervisor to the ICT service. Runs for jobs and for site recovery actions are
 * handed to a shared utility service, together with the AWS collect and apply operations.
 * Validating a source object goes straight to the collect operation, and every failure there is
 * wrapped in one exception type.
 */
package com.company.product.hypervisors.aws.ict;

import com.company.product.hypervisors.aws.ict.operations.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.aws.ict.operations.CollectJobIctChangesOperation;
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
public class AwsIctIntegration implements IctServiceIntegration {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    @Qualifier("AwsCollectJobIctChangesOperation")
    private CollectJobIctChangesOperation collectJobIctChangesOperation;

    @Autowired
    @Qualifier("AwsApplyJobIctChangesOperation")
    private ApplyJobIctChangesOperation applyJobIctChangesOperation;

    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;

    /**
     * One lock owner is created once and shared by every job run that goes through this service.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("AWS ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        // The lock owner and the alerter are passed only here; site recovery action runs get only
        // the two operations.
        ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation, DEFAULT_LOCK_OWNER, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        ictOperationUtilityService.runIctOnSiteRecoveryAction(request, collectJobIctChangesOperation, applyJobIctChangesOperation);
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        // Any Throwable, including errors and unchecked exceptions, is rethrown as
        // IctServiceException, so callers only need to handle that type.
        try {
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        // Returns false for every call, whatever the state of the job or request.
        return false;
    }
}
