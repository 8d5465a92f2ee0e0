/*
 * After a failover, rewrites the linked replication job object so it runs in the opposite
 * direction. Its source and target ids are swapped, its custom state and component mappings are
 * cleared, and new one-to-one disk mappings are built. Every change happens in one write closure
 * and is saved once at the end. Missing or non-VM replication objects are skipped, and errors fail
 * the object without retry.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.AbstractReconfigureReplicationJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReconfigureReplicationJob.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReconfigureReplicationJob extends AbstractReconfigureReplicationJob {
	public static final String BEAN_NAME = "HypervReconfigureReplicationJob";

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) 
	{
		try 
		{
			final JobObject replicationJobObject = gr.reattach(request.getContext().getReplicationJobObject());

			// Skips when the context has no replication job object or when that object's source is
			// not a VM.
			if (replicationJobObject == null || !InventoryTypeService.isVm(replicationJobObject.getSourceVid())) {
				return RunJobObjectActionResponse.skipped();
			}

			Job replicationJob = gr.reattach(replicationJobObject.getJob());
			final SourceObject sourceObject = request.getContext().getSourceObject();

			alerter.l7info(Lang.get("services.jobrunner.job.action.processing.reconfigure.replication.job", replicationJobObject.getName(), replicationJob.getName()), sourceObject.getTargetVid());
			// Every change below is made on an object reattached inside this closure and saved at
			// its end.
			gr.write(() ->
			{
				JobObject localReplicationJobObject = gr.reattach(replicationJobObject);
				VirtualMachine sourceVm = InventoryUtils.get(gr, sourceObject.getTargetVid());
				VirtualMachine replicaVm = InventoryUtils.get(gr, sourceObject.getSourceVid());

				// swap source and targets
				localReplicationJobObject.setSourceVid(sourceObject.getTargetVid());
				localReplicationJobObject.setTargetVid(sourceObject.getSourceVid());

				// clear JO custom state
				cleanupCustomState(replicationJob, localReplicationJobObject);
				// cleanupCustomState is called while the state is still present, and only then is
				// it nulled.
				localReplicationJobObject.setCustomState(null);

				// clear mappings
				localReplicationJobObject.getComponentMappings().clear();

				// create default mapping 1:1
				if (replicaVm != null && sourceVm != null) 
				{		
					// Disks pair by position. Example: if the VM at the target vid has 3 disks and
					// the one at the source vid has 2, disks 0 and 1 use the folders of the other
					// VM's disks 0 and 1, and disk 2 falls back to the object's target storage
					// path.
					int diskIndex = 0;
					int totalSourceVMDisk = replicaVm.getVirtualDisks().size();

					String defaultTargetPath = replicationJobObject.getTargetStoragePath();
					String targetPath = null;

					for (VirtualDisk vd : sourceVm.getVirtualDisks()) 
					{
						String sourceVid = InventoryTypeService.toVid(vd);

						if (diskIndex < totalSourceVMDisk) {
							VirtualDisk sourceVd = replicaVm.getVirtualDisks().get(diskIndex++);
							// getFullPathNoEndSeparator keeps only the folder, so a file such as
							// D:\VMs\a.vhdx gives D:\VMs.
							targetPath = FilenameUtils.getFullPathNoEndSeparator(sourceVd.getFileName());
						} else {
							targetPath = defaultTargetPath;
						}

						JobObjectComponentMapping mapping = new JobObjectComponentMapping();
						// Desired and current values are set to the same type and target, so the
						// new mapping starts with no pending change.
						mapping
								.setSourceVid(sourceVid)
								.setType(ComponentMapping.MAPPING_TYPE.NORMAL)
								.setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL)
								.setTarget(targetPath)
								.setTargetCurrent(targetPath);

						localReplicationJobObject.getComponentMappings().add(mapping);
					}
				}

				gr.save(localReplicationJobObject);
			});

			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}
}
