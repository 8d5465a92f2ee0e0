/*
 * Checks one job against the current licensing state and returns the job's licensing status. Both
 * public methods lock on the shared state holder, the same object the full scan locks, so single
 * checks never interleave with a scan. checkAndUpdateJobUsage also records the job's usage when
 * the check produces a status. When the job no longer exists, its usage and status records are
 * removed and no status is returned.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.JobCheckerService;
import com.company.product.services.licensing.core.call.CheckJobRequest;
import com.company.product.services.licensing.core.call.JobCheckResponse;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.multitenancy.util.TenantLocal;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckJobForLicenseComplianceOperation extends AbstractLicensingOperation {

	@Autowired
	private JobCheckerService jobCheckerService;

	public LicensingJobStatus checkJob(long jobId, TenantLocal<LicensingState> state) throws LicensingServiceException {
		try {
			// The lock is reentrant, so the full scan can call this while it already holds the
			// same state lock.
			synchronized (state) {
				return checkJobUsageInternal(jobId, state);
			}
		} catch (Throwable t) {
			throw new LicensingServiceException(t);
		}
	}

	public void checkAndUpdateJobUsage(long jobId, TenantLocal<LicensingState> state) throws LicensingServiceException {
		try {
			synchronized (state) {
				// The job is loaded here for the usage update; if it was deleted, the internal
				// check returns null and the update is skipped.
				Job job = gr.get(Job.class, jobId);
				LicensingJobStatus licensingJobUnitStatus = checkJobUsageInternal(jobId, state);
				if (licensingJobUnitStatus != null) {
					updateJobUsage(Collections.singletonList(job));
				}
			}
		} catch (Throwable t) {
			throw new LicensingServiceException(t);
		}
	}

	private LicensingJobStatus checkJobUsageInternal(long jobId, TenantLocal<LicensingState> state) throws LicensingServiceException {
		try {
			Job job = gr.get(Job.class, jobId);
			// The state check comes first, so a missing state throws even for a job that was
			// deleted.
			if(state.get() == null) {
				throw new LicensingServiceException(Lang.get("services.licensing.no.state"));
			}
			// A deleted job has its recorded usage and status cleared so it no longer counts
			// against any limit.
			if (job == null) {
				licensedUnitsManagementService.removeJobState(jobId);
				licensingJobStatusService.removeFor(jobId);
				return null;
			}

			// Both socket limits come from the master state with a null default, and they are
			// passed on unchanged in the request.
			Integer globalSocketLimit = state.getMaster().getProperty(LicensingConstants.PROPERTY.SOCKET_COUNT, null);
			Integer globalSocketLimitForRtr = state.getMaster().getProperty(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR, null);

			CheckJobRequest checkJobRequest = new CheckJobRequest()
				.setJob(job)
				.setState(state.get())
				.setGlobalSocketLimit(globalSocketLimit)
				.setGlobalSocketLimitForRtr(globalSocketLimitForRtr);

			JobCheckResponse response = jobCheckerService.checkJob(checkJobRequest);

			return response.getLicensedUnitJobStatus();
		} catch (Throwable t) {
			throw new LicensingServiceException(t);
		}
	}

}
