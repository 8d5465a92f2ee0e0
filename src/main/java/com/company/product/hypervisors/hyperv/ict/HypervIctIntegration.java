/*
 * Plugs Hyper-V into the ICT service by passing each request to the shared utility service. The
 * utility service gets the Hyper-V collect and apply operations, plus a lock owner and alerter
 * where the call takes them. Source-object validation skips the utility and calls the collect
 * operation directly.
 */
package com.company.product.hypervisors.hyperv.ict;

import com.company.product.hypervisors.hyperv.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.hyperv.ict.operation.CollectJobIctChangesOperation;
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
public class HypervIctIntegration implements IctServiceIntegration {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private CollectJobIctChangesOperation   collectJobIctChangesOperation;

    @Autowired
    private ApplyJobIctChangesOperation     applyJobIctChangesOperation;

    @Autowired
    private IctOperationUtilityService      ictOperationUtilityService;

    /**
     * The owner is created once when the class loads and shared by all instances; only runIctOnJob
     * passes it, while site-recovery runs get no lock owner or alerter from here.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Hyper-V ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation,
                DEFAULT_LOCK_OWNER, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        ictOperationUtilityService.runIctOnSiteRecoveryAction(request, collectJobIctChangesOperation,
                applyJobIctChangesOperation);
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        // Any Throwable, including Errors and unchecked exceptions, is wrapped so callers only
        // ever see IctServiceException.
        try {
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        // Always true for Hyper-V, whatever the request.
        return true;
    }

}
