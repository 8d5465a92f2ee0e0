/*
 * Stores identity and tracking settings of the replication job's current source VM on the replica
 * VM's OriginalInfo, creating that object on first use. It runs only when the context's
 * replication job object has a VM source. The replica is found through the site recovery object's
 * source id. The recorded values are the source VM's id, name, host id and config location, plus
 * the job's three differential tracking options. FailbackReplicationDataCopy.getFailbackName falls
 * back to the stored name when no target VM name is available.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryHypervVmSetOriginalInfo")
@Scope("prototype")
public class SiteRecoveryVmSetOriginalInfo extends AbstractActionItemRunAction implements
		SupportsMainSiteRecoveryActionItemRun {


	@Override
	public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
		final JobObject replicationJobObject =
				request.getActionItemContext().getReplicationJobObject();
		if (replicationJobObject != null
				&& InventoryTypeService.isVm(replicationJobObject.getSourceVid())) {

			try {
				final SourceObject actionObject = request.getSiteRecoveryObject();
				final VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.getExisting(gr,
						replicationJobObject.getSourceVid());
				// If the source VM no longer exists, nothing is written, yet the method still
				// returns succeeded.
				if (sourceVm != null) {
					gr.write(() -> {
						final JobObject finalReplicationJobObject =
								gr.reattach(replicationJobObject);
						final VirtualMachine localSourceVm =
								gr.reattach(sourceVm);
						// These values come from the copy reattached inside the write block, not
						// from the instance looked up before it.
						final String originalVid = InventoryTypeService.toVid(localSourceVm);
						final String originalName = localSourceVm.getName();
						final String originalLuVid =
								InventoryTypeService.toVid(localSourceVm.getHost());
						final String originalStoragePath = localSourceVm.getConfigLocation();

						final VirtualMachine replicaVm =
								(VirtualMachine) InventoryUtils.getExisting(gr, actionObject.getSourceVid());

						// An existing OriginalInfo is kept and overwritten field by field. A new
						// one is created only when none is present.
						if (replicaVm.getOriginalInfo() == null) {
							replicaVm.setOriginalInfo(new OriginalInfo());
						}
						replicaVm.getOriginalInfo()
								.setVid(originalVid)
								.setName(originalName)
								.setLuVid(originalLuVid)
								.setStoragePath(originalStoragePath)
								.setDifferentialTrackingMode(
										finalReplicationJobObject.getJob().getJobOptions().getDifferentialTrackingMode())
								.setDifferentialTrackingFallbackMode(
										finalReplicationJobObject.getJob().getJobOptions().getDifferentialTrackingFallbackMode())
								.setDifferentialTrackingFallbackBehavior(
										finalReplicationJobObject.getJob().getJobOptions().getDifferentialTrackingFallbackBehavior());
						gr.save(replicaVm);
					});

				}
			}catch (Exception e) {
				// Exceptions are only logged here. The method still returns succeeded afterwards.
				alerter.error(e);
			}

			return RunSiteRecoveryActionItemResponse.succeeded();
		}

		return RunSiteRecoveryActionItemResponse.skipped();
	}
}
