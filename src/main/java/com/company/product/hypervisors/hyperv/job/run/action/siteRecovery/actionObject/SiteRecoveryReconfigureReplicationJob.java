/*
 * Reverses a replication job object so that it now runs from the VM the site recovery object
 * targets to the VM that object came from. The action is skipped unless the context holds a
 * replication job object whose source is a VM. Otherwise it logs the step and, inside a single
 * gr.write block, swaps the source and target ids, drops any custom state and rebuilds the
 * component mappings from the new source VM's disks. Any failure is logged and returned as a
 * failure that cannot be retried.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * {@link SiteRecoveryReconfigureReplicationJob} reconfigures the replication job object related to the source object.
 * Changes its direction from target to source.
 */
@Component("SiteRecoveryHypervReconfigureReplicationJob")
@Scope("prototype")
public class SiteRecoveryReconfigureReplicationJob extends AbstractActionItemRunAction implements
        SupportsMainSiteRecoveryActionItemRun {

	@Autowired
	private JobOperationUtilityService jobOperationUtilityService;

	@Override
	public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
		try {
			final JobObject replicationJobObject =
					request.getActionItemContext().getReplicationJobObject();
			// A missing replication job object, or one whose source is not a VM, is reported as
			// skipped rather than failed.
			if (replicationJobObject == null
					|| !InventoryTypeService.isVm(replicationJobObject.getSourceVid())) {
				return RunSiteRecoveryActionItemResponse.skipped();
			}

			final SourceObject actionObject =
					gr.reattach(request.getSiteRecoveryObject());
			alerter.l7info(Lang.get(
					"services.jobrunner.job.action.site.recovery.action.item.processing.reconfigure.replication.job",
					replicationJobObject.getName(),
					replicationJobObject.getJob().getName()),
					actionObject.getTargetVid());

			gr.write(() -> {
				final JobObject localReplicationJobObject =
						gr.reattach(replicationJobObject);

				// sourceVm is looked up by the action object's target id and replicaVm by its
				// source id. Either lookup may return null, and in that case the mappings are
				// cleared and left empty.
				final VirtualMachine sourceVm =
						(VirtualMachine) InventoryUtils.get(gr, actionObject.getTargetVid());
				final VirtualMachine replicaVm =
						(VirtualMachine) InventoryUtils.get(gr, actionObject.getSourceVid());

				// Swap source and target
				localReplicationJobObject.setSourceVid(actionObject.getTargetVid());
				localReplicationJobObject.setTargetVid(actionObject.getSourceVid());

				// Delete customState
				if (localReplicationJobObject.getCustomState() != null) {
					final Job replicationJob = gr.reattach(replicationJobObject.getJob());
					jobOperationUtilityService.cleanupCustomState(replicationJob,
							localReplicationJobObject);
				}
				localReplicationJobObject.setCustomState(null);

				// Replace the component mappings with the disks of the new source VM,
				// targeting the folders of the replica's disks
				localReplicationJobObject.getComponentMappings().clear();
				if (replicaVm != null && sourceVm != null) {
					int i = 0;
					// Disks are paired by index. For example, if sourceVm has 3 disks and
					// replicaVm has 2, disks 0 and 1 get the folders of replica disks 0 and 1, and
					// disk 2 falls back to the job object's target storage path.
					final int totalSourceVMDisk = replicaVm.getVirtualDisks().size();
					final String defaultTargetPath =
							replicationJobObject.getTargetStoragePath();

					for (final VirtualDisk vd : sourceVm.getVirtualDisks()) {
						final String sourceVid = InventoryTypeService.toVid(vd);
						String targetPath;
						if (i < totalSourceVMDisk) {
							final VirtualDisk sourceVd =
									replicaVm.getVirtualDisks().get(i++);
							// Keeps only the folder of the replica disk. For example,
							// C:\VMs\a.vhdx gives C:\VMs.
							targetPath = FilenameUtils.getFullPathNoEndSeparator(
									sourceVd.getFileName());
						} else {
							targetPath = defaultTargetPath;
						}

						final JobObjectComponentMapping mapping = new JobObjectComponentMapping();
						mapping.setSourceVid(sourceVid) // The vid of the disk.
								.setType(ComponentMapping.MAPPING_TYPE.NORMAL)
								.setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL)
								.setTarget(targetPath);
						localReplicationJobObject.getComponentMappings().add(mapping);
					}
				}
				// The save runs even when either VM was not found, so the swapped ids and the
				// emptied mapping list are still stored.
				gr.save(localReplicationJobObject);
			});

			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (final Throwable t) {
			alerter.error(t);
			// Every Throwable lands here, including those thrown inside the write block, and the
			// runner is told not to retry.
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
		}
	}
}
