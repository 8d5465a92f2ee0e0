/*
 * Connects Office 365 to generic job management, where each operation is either refused or
 * ignored. Populating container targets and all four site recovery operations throw
 * FeatureNotSupportedException with a message key. Updating target storages, updating the original
 * location from the last savepoint and creating or updating child job objects do nothing.
 */
package com.company.product.hypervisors.office365.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class Office365JobManagementIntegration implements JobManagementIntegration {

	@Autowired
	protected GenericResolver gr;

	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	/**
	 * Throws for every job type, so callers get the exception and the targets array is never
	 * filled by this integration.
	 */
	@Override
	public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] targets, boolean fromBackup, boolean toOriginalLocation) {
		throw new FeatureNotSupportedException("office365.services.job.type.not.supported");
	}


	/**
	 * Does nothing, so the job object's target storages stay as the caller left them.
	 */
	@Override
	public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
	}

	/**
	 * Site recovery is refused with the same message key for create, update, remove and DTO
	 * building, so no site recovery action ever carries Office 365 details.
	 */
	@Override
	public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
		throw new FeatureNotSupportedException("office365.services.sr.not.supported");
	}

	@Override
	public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
		throw new FeatureNotSupportedException("office365.services.sr.not.supported");
	}

	@Override
	public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
		throw new FeatureNotSupportedException("office365.services.sr.not.supported");
	}

	@Override
	public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
		throw new FeatureNotSupportedException("office365.services.sr.not.supported");
	}

	/**
	 * Does nothing, so the job object's original location is not moved to the last savepoint.
	 */
	@Override
	public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
	}

	/**
	 * Does nothing, so no child job object is created or updated from the DTO.
	 */
	@Override
	public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto jobDto) {
	}
}
