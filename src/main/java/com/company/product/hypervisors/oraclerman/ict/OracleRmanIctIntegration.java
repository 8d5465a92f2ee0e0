/*
 * Plugs Oracle RMAN into the ICT service. runIctOnJob passes the request, the collect and apply
 * operations, one shared lock owner and the discovery alerter to IctOperationUtilityService, which
 * carries out the run. validateSourceObject calls the collect operation's source-object check
 * directly. Site recovery actions always throw FeatureNotSupportedException, and replication from
 * backup jobs is reported as unsupported.
 */
package com.company.product.hypervisors.oraclerman.ict;

import com.company.product.hypervisors.oraclerman.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.oraclerman.ict.operation.CollectJobIctChangesOperation;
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
public class OracleRmanIctIntegration implements IctServiceIntegration {

    /**
     * The qualifier picks the Alerter bean named AlerterDiscovery; this class only hands it on to
     * the utility service.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;

    /**
     * Used both inside job runs and on its own by validateSourceObject.
     */
    @Autowired
    private CollectJobIctChangesOperation collectJobIctChangesOperation;

    @Autowired
    private ApplyJobIctChangesOperation applyJobIctChangesOperation;

    /**
     * Created once when the class loads and shared by every job run, so all Oracle RMAN ICT runs
     * present the same lock owner.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Oracle RMAN ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        // This class supplies only the collect and apply logic; locking with the shared owner and
        // the run itself are left to the utility service.
        ictOperationUtilityService.runIctOnJob(
                request,
                collectJobIctChangesOperation,
                applyJobIctChangesOperation,
                DEFAULT_LOCK_OWNER,
                alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        throw new FeatureNotSupportedException("Site Recovery for Oracle RMAN is not implemented");
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        // Any failure from the check, unchecked exceptions and Errors included, is rethrown as
        // IctServiceException, so callers handle one checked type.
        try {
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        // Returning false tells callers that replication from backup jobs is not offered for
        // Oracle RMAN.
        return false;
    }
}
