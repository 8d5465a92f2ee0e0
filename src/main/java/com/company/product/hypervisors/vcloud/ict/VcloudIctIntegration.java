/*
 * Adapts the shared ICT service integration to vCloud by handing requests to
 * IctOperationUtilityService, together with the collect and apply operation beans chosen by
 * qualifier. Job runs also pass one static lock owner and the discovery alerter, while site
 * recovery actions pass only the two operations. Source-object validation calls the collect
 * operation directly.
 */
package com.company.product.hypervisors.vcloud.ict;

import com.company.product.hypervisors.vcloud.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.vcloud.ict.operation.CollectJobIctChangesOperation;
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
public class VcloudIctIntegration implements IctServiceIntegration {

    /**
     * Qualifiers bind these fields to specific named beans rather than by type alone.
     */
    @Qualifier("AlerterDiscovery")
    @Autowired
    private Alerter alerter;

    @Qualifier("VcloudCollectJobIctChangesOperation")
    @Autowired
    private CollectJobIctChangesOperation collectJobIctChangesOperation;

    @Qualifier("VcloudApplyJobIctChangesOperation")
    @Autowired
    private ApplyJobIctChangesOperation applyJobIctChangesOperation;

    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;

    /**
     * Created once and shared by every job run this bean handles.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("VMware Cloud Director ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation, DEFAULT_LOCK_OWNER, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        ictOperationUtilityService.runIctOnSiteRecoveryAction(request, collectJobIctChangesOperation, applyJobIctChangesOperation);
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        // Catching Throwable also wraps runtime exceptions and Errors, so this method only ever
        // throws IctServiceException.
        try {
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable th) {
            throw new IctServiceException(th);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        // Reported as supported unconditionally, with no check of the request or configuration.
        return true;
    }

}
