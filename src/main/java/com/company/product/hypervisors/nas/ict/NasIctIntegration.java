/*
 * Runs ICT checks for NAS file share jobs. Job checks go to the shared utility service together
 * with this module's collect and apply operations, one static lock owner and the discovery
 * alerter. Source object checks use the collect operation alone. Site recovery checks always throw
 * FeatureNotSupportedException, and replication from a backup job type is reported as unsupported.
 */
package com.company.product.hypervisors.nas.ict;

import com.company.product.hypervisors.nas.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.nas.ict.operation.CollectJobIctChangesOperation;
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
public class NasIctIntegration implements IctServiceIntegration {

	@Autowired @Qualifier("AlerterDiscovery") private Alerter alerter;
	@Autowired private CollectJobIctChangesOperation collectJobIctChangesOperation;
	@Autowired private ApplyJobIctChangesOperation applyJobIctChangesOperation;
	@Autowired private IctOperationUtilityService ictOperationUtilityService;

	/**
	 * The field is static, so every job check made through this class is locked under the same
	 * owner name.
	 */
	private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("FileShare ICT check service");

	@Override
	public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
		// How collecting and applying changes are ordered and locked is decided by the utility
		// service, not here.
		ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation,
				DEFAULT_LOCK_OWNER, alerter);
	}

	@Override
	public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
		throw new FeatureNotSupportedException("Site Recovery for File Share is not implemented");
	}

	@Override
	public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request)
			throws IctServiceException {
		try {
			// Any throwable, including runtime errors, is rewrapped as IctServiceException, so
			// callers see a single exception type.
			return collectJobIctChangesOperation.checkSourceObjectForIct(request);
		} catch (Throwable t) {
			throw new IctServiceException(t);
		}
	}

	@Override
	public boolean isReplicationFromBackupJobTypeSupported() {
		return false;
	}

}
