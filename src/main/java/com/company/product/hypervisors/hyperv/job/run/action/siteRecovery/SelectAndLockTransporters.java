/*
 * Plugs the Hyper-V transporter selection service into the shared select-and-lock transporters
 * step for site recovery. The subclass supplies only two things: the job types it handles and the
 * service that picks transporters. The selection and locking logic is inherited.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.hypervisors.hyperv.job.run.action.transporter.HypervTransporterSelectionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryHypervSelectAndLockTransporters")
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

	@Autowired
	protected HypervTransporterSelectionService hypervTransporterSelectionService;

	/**
	 * Four job types are supported: backup, replication, VM recovery and flash boot. The static
	 * set is shared by every prototype instance.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
			CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT);

	@Override
	protected Set<Job.TYPE> getSupportedJobTypes() {
		return SUPPORTED_JOB_TYPE;
	}

	@Override
	protected AbstractTransporterSelectionService getService() {
		return hypervTransporterSelectionService;
	}
}
