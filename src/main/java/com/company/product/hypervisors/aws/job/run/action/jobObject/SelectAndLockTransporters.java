/*
 * Selects and locks transporters for AWS backup, replication and both VM recovery job types,
 * delegating selection to AwsTransporterSelectionService. Only a backup job can ask to lock the
 * source transporter, and only when the source instance has a marketplace id. Each job object
 * reports a fixed run weight.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.transporter.AwsTransporterSelectionService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

	// Members

	public static final String BEAN_NAME = "AwsSelectAndLockTransporters";

	@Autowired
	protected AwsTransporterSelectionService awsTransporterSelectionService;

	/**
	 * Failback job types are absent from this list.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP,
			Job.TYPE.REPLICATION, Job.TYPE.RECOVERY_VMS, Job.TYPE.RECOVERY_VMS_FROM_TAPE);

	// Overriding Methods

	@Override
	protected Set<Job.TYPE> getSupportedJobTypes() {
		return SUPPORTED_JOB_TYPE;
	}

	@Override
	protected AbstractTransporterSelectionService getService() {
		return awsTransporterSelectionService;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean isLockSourceTransporter(Job.TYPE jobType, SourceObject sourceObject) {
		// For backup, the source object's source vid must name an EC2 instance in inventory; the
		// result is whether that instance has a marketplace id.
		if (Job.TYPE.BACKUP.equals(jobType)) {
			Ec2Instance sourceInstance = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			return sourceInstance.hasMarketplaceId();
		}

		// Replication and recovery jobs never lock a source transporter.
		return false;
	}

	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		// Every job object gets the same weight of 3, whatever its context holds.
		return 3;
	}
}
