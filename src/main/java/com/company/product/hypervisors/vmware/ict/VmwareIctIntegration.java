/*
 * Connects the shared ICT service to VMware-specific operations, picked by Spring qualifiers. Job
 * and site-recovery runs hand the collect and apply operations to IctOperationUtilityService; the
 * job run also passes the lock owner and alerter. Source-object checks and monitoring call a
 * single operation directly and wrap any Throwable in IctServiceException, so callers deal with
 * only one checked type.
 */
package com.company.product.hypervisors.vmware.ict;

import com.company.product.hypervisors.vmware.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.vmware.ict.operation.ApplyMonitoringIctChangesOperation;
import com.company.product.hypervisors.vmware.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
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
public class VmwareIctIntegration implements IctServiceIntegration {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	@Qualifier("VmwareCollectJobIctChangesOperation")
	private CollectJobIctChangesOperation collectJobIctChangesOperation;

	@Autowired
	@Qualifier("VmwareApplyJobIctChangesOperation")
	private ApplyJobIctChangesOperation applyJobIctChangesOperation;

	@Autowired
	private IctOperationUtilityService ictOperationUtilityService;

	@Autowired
	@Qualifier("VmwareApplyMonitoringIctChangesOperation")
	private ApplyMonitoringIctChangesOperation applyMonitoringIctChangesOperation;

	/**
	 * Created once when the class loads and shared by every call, so all job runs from this
	 * integration take locks under the same owner.
	 */
	private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("VMware ICT check service");

	@Override
	public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
		ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation,
				DEFAULT_LOCK_OWNER, alerter);
	}

	@Override
	public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
		// Unlike runIctOnJob, no lock owner or alerter is passed here, only the two operations.
		ictOperationUtilityService.runIctOnSiteRecoveryAction(request, collectJobIctChangesOperation,
				applyJobIctChangesOperation);
	}

	@Override
	public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request)
			throws IctServiceException {
		// Catching Throwable also wraps Errors and unchecked exceptions, so nothing but
		// IctServiceException leaves this method.
		try {
			return collectJobIctChangesOperation.checkSourceObjectForIct(request);
		} catch (Throwable t) {
			throw new IctServiceException(t);
		}
	}

	@Override
	public boolean isReplicationFromBackupJobTypeSupported() {
		// Always true, so VMware accepts replication built from backup jobs whatever the request.
		return true;
	}

	@Override
	public void runIctOnMonitoring(RunIctOnMonitoringRequest request) throws IctServiceException {
		try {
			// The request is not read, because the monitoring operation takes no input. As with
			// validateSourceObject, every failure is rethrown as IctServiceException.
			applyMonitoringIctChangesOperation.run();
		} catch (Throwable t) {
			throw new IctServiceException(t);
		}
	}
}
