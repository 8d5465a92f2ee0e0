/*
 * After a failover-type run, repoints the replication job object the other way. Its source becomes
 * this source object's target VM and its target becomes the source object's source VM, the
 * replica. Disk mappings are rebuilt so each disk of the new source goes to the datastore holding
 * the same-named disk on the replica. All edits happen in one gr.write block that ends in save.
 * The action skips when there is no replication job object or its source is not a VM, and any
 * throwable gives a non-retryable failure.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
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

import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReconfigureReplicationJob.BEAN_NAME)
@Scope("prototype")
public class ReconfigureReplicationJob extends AbstractReconfigureReplicationJob {

	public static final String BEAN_NAME = "VmwareReconfigureReplicationJob";

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObject replicationJobObject = gr.reattach(request.getContext().getReplicationJobObject());
			if (replicationJobObject == null || !InventoryTypeService.isVm(replicationJobObject.getSourceVid())) {
				return RunJobObjectActionResponse.skipped();
			}

			Job replicationJob = gr.reattach(replicationJobObject.getJob());
			SourceObject sourceObject = request.getContext().getSourceObject();

			alerter.l7info(Lang.get("services.jobrunner.job.action.processing.reconfigure.replication.job", replicationJobObject.getName(), replicationJob.getName()), sourceObject
					.getTargetVid());

			// The job object is reattached again inside the write block; only that local copy is
			// edited and saved.
			gr.write(() -> {
				JobObject localReplicationJobObject = gr.reattach(replicationJobObject);
				VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
				VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getSourceVid());

				// Source and target vids swap roles: the failed-over VM becomes the replication
				// source and the old source VM becomes its target.
				localReplicationJobObject.setSourceVid(sourceObject.getTargetVid());
				localReplicationJobObject.setTargetVid(sourceObject.getSourceVid());
				// Custom state is cleaned up through the base class before it is nulled and the
				// old mappings are cleared.
				cleanupCustomState(replicationJob, replicationJobObject);
				localReplicationJobObject.setCustomState(null);
				localReplicationJobObject.getComponentMappings().clear();

				HashMap<String, String> diskToStorage = new HashMap<>();

				// Maps each replica disk name to its datastore vid. With duplicate names, the
				// later disk's datastore wins.
				for (VirtualDisk vd : replicaVm.getVirtualDisks()) {
					String targetVid = InventoryTypeService.toVid(vd.getDatastore());
					diskToStorage.put(vd.getName(), targetVid);
				}

				// If the new source VM is not found, no mappings are added and the object is saved
				// with an empty mapping list.
				if (sourceVm != null) {
					for (VirtualDisk vd : sourceVm.getVirtualDisks()) {
						String sourceVid = InventoryTypeService.toVid(vd);
						String targetVid = diskToStorage.get(vd.getName());

						// Example: a source disk named disk2 with no same-named replica disk falls
						// back to the source object's target storage vid.
						if (targetVid == null) {
							targetVid = sourceObject.getTargetStorageVid();
						}

						JobObjectComponentMapping mapping = new JobObjectComponentMapping();
						// The type and current type are both NORMAL and the target equals the
						// current target, so each mapping starts with no pending change.
						mapping.setSourceVid(sourceVid).setType(ComponentMapping.MAPPING_TYPE.NORMAL).setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL).setTargetVid(targetVid).setTargetCurrentVid(targetVid);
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
