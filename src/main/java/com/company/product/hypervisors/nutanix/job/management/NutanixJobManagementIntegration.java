/*
 * Validates and collects the targets of Nutanix job containers and routes site-recovery action
 * work to per-type strategies. populateJobContainerTargets checks the job type, the number of raw
 * targets and each target's inventory type, then appends the target vids to the caller's list in
 * the order LU, storage, network. Replication takes two targets, while recovery, tape recovery and
 * flash boot take three, the third being a network. Every site-recovery method goes through
 * getStrategy, which has no supported type. The remaining hooks do nothing for Nutanix.
 */
package com.company.product.hypervisors.nutanix.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryActionDetailsOperation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class NutanixJobManagementIntegration implements JobManagementIntegration {
	@Autowired
	protected GenericResolver gr;
	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	/**
	 * Recovery needs LU, storage and network targets; replication only LU and storage.
	 */
	private static final int VALID_RECOVERY_TARGET_COUNT = 3;
	private static final int VALID_REPLICATION_TARGET_COUNT = 2;

	/**
	 * Positions of each target inside rawTargets, shared by both target counts.
	 */
	private static final int JS_LU_INDEX = 0;
	private static final int JS_STORAGE_INDEX = 1;
	private static final int JS_NETWORK_INDEX = 2;

	/**
	 * A target LU must be a Nutanix cluster and a target storage a Nutanix storage container.
	 */
	private static final Set<String> VALID_TARGET_LU_REPLICATION_RECOVERY = CollectionUtils.set(
			NutanixConstants.TYPE.NUTANIX_CLUSTER.getTypeName()
	);

	private static final Set<String> VALID_TARGET_STORAGE_REPLICATION_RECOVERY = CollectionUtils.set(
			NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER.getTypeName()
	);

	@Override
	public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] rawTargets,
	                                        boolean fromBackup, boolean toOriginalLocation) {

		// Replica failover takes no targets, so it returns before any validation and leaves
		// vidList unchanged.
		if (jobType == Job.TYPE.REPLICA_FAILOVER) {
			return;
		}

		if (jobType != Job.TYPE.REPLICATION
				&& jobType != Job.TYPE.RECOVERY_VMS
				&& jobType != Job.TYPE.RECOVERY_VMS_FROM_TAPE
				&& jobType != Job.TYPE.FLASH_BOOT) {

			throw new FeatureNotSupportedException(Lang.get("nutanix.services.job.type.not.supported"));
		}

		String targetNetVid = null;

		if (Job.TYPE.REPLICATION.equals(jobType)) {
			// A missing array is reported as count 0, e.g. a replication with three targets fails
			// with 3 against the expected 2.
			if (rawTargets == null || rawTargets.length != VALID_REPLICATION_TARGET_COUNT) {
				throw new FeatureNotSupportedException(Lang.get("nutanix.services.job.bad.job.source.target.count",
						rawTargets == null ? 0 : rawTargets.length, VALID_REPLICATION_TARGET_COUNT));
			}
		} else {
			if (rawTargets == null || rawTargets.length != VALID_RECOVERY_TARGET_COUNT) {
				throw new FeatureNotSupportedException(Lang.get("nutanix.services.job.bad.job.source.target.count",
						rawTargets == null ? 0 : rawTargets.length, VALID_RECOVERY_TARGET_COUNT));
			}

			// The network target may be one of the literal values NOT_CONNECTED or
			// ISOLATED_NETWORK, or otherwise the vid of a Nutanix network.
			targetNetVid = rawTargets[JS_NETWORK_INDEX];
			if (!targetNetVid.equals("NOT_CONNECTED")
					&& !(targetNetVid.equals("ISOLATED_NETWORK"))
					&& !NutanixConstants.TYPE.NUTANIX_NETWORK.getTypeName().equals(InventoryTypeService.fromVid(targetNetVid).getOne())
					) {
				throw new FeatureNotSupportedException(Lang.get("nutanix.services.job.bad.job.source.target.network"));
			}
		}

		final String targetLuVid = rawTargets[JS_LU_INDEX];
		final String targetStorageVid = rawTargets[JS_STORAGE_INDEX];
		// Both LU and storage are checked for every accepted job type, so a storage-container vid
		// in the LU slot is rejected.
		if(!VALID_TARGET_LU_REPLICATION_RECOVERY.contains(InventoryTypeService.fromVid(targetLuVid).getOne())) {
			throw new FeatureNotSupportedException(Lang.get("nutanix.services.job.bad.job.source.target.lu"));
		}
		if(!VALID_TARGET_STORAGE_REPLICATION_RECOVERY.contains(InventoryTypeService.fromVid(targetStorageVid).getOne())) {
			throw new FeatureNotSupportedException(Lang.get("nutanix.services.job.bad.job.source.target.storage"));
		}

		// Vids are appended only after all checks pass, so a rejected request adds nothing to
		// vidList.
		vidList.add(targetLuVid);
		vidList.add(targetStorageVid);

		// Only recovery job types set a network, e.g. a replication adds two vids and a recovery
		// three.
		if (targetNetVid != null) {
			vidList.add(targetNetVid);
		}
	}

	@Override
	public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
	}

	@Override
	public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
		// Each of the four site-recovery methods delegates by action type to getStrategy, so they
		// share its outcome.
		getStrategy(action.getType()).create(action, actionDto);
	}

	@Override
	public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
		getStrategy(existingAction.getType()).update(existingAction, actionDto);
	}

	@Override
	public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
		getStrategy(existingAction.getType()).remove(existingAction, keepPhysicalItems);
	}

	@Override
	public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
		getStrategy(action.getType()).createDto(action, actionDto);
	}


	@Override
	public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {

	}

	@Override
	public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {

	}

	/**
	 * With only a default branch, every action type ends in FeatureNotSupportedException, and a
	 * null type fails when the switch is entered.
	 */
	private ManageSiteRecoveryActionDetailsOperation getStrategy(SiteRecoveryAction.TYPE type) {

		switch (type) {

			default:
				throw new FeatureNotSupportedException("Not supported action type: " + type);
		}
	}
}
