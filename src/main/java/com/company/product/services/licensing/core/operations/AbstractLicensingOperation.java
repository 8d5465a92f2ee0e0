/*
 * Base class for licensing operations, holding the injected collaborators they share and a helper
 * that records job usage through the licensing integration that matches each job's hypervisor
 * type. Subclasses call the resolver, units management and job status services directly and use
 * updateJobUsage to register usage after state has been reset or a job has been checked.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.core.exception.UpdateUsageStateInfoException;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusService;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractLicensingOperation {

	@Autowired
	@Qualifier("AlerterLicensing")
	protected Alerter alerter;

	@Autowired
	protected LicensedUnitsManagementService licensedUnitsManagementService;

	@Autowired
	protected GenericResolver gr;

	@Autowired
	protected LicensingJobStatusService licensingJobStatusService;

	@Autowired
	protected BrandingResolver brandingResolver;

	@Autowired
	protected IntegrationLocatorService integrationLocatorService;

	/**
	 * Only replication, backup and real-time replication jobs are recorded; every other job type
	 * is skipped. A failure on one job ends the loop, so later jobs in the list are not recorded,
	 * and the cause is rethrown wrapped.
	 */
	protected void updateJobUsage(List<Job> jobs) throws UpdateUsageStateInfoException {
		try {
			for (Job job : jobs) {
				if (job.getType() == Job.TYPE.REPLICATION || job.getType() == Job.TYPE.BACKUP || job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
					// The integration is chosen by the job's hypervisor type, so each hypervisor
					// records usage through its own integration.
					LicensingIntegration integration = integrationLocatorService.getIntegrations(LicensingIntegration.class).get(job.getHvType());
					integration.addJobState(job);
				}
			}
		} catch (Throwable t) {
			throw new UpdateUsageStateInfoException(t);
		}
	}

}
