/*
 * After failback, points the replication job object linked to the failback job at the new target
 * instance. That object's source vid becomes the source object's target vid, and its component
 * mappings are rebuilt from that instance's volumes. The run is skipped when there is no
 * replication job object. Any Throwable is sent to the alerter and returned as a failure that
 * cannot be retried.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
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

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReconfigureReplicationJob.BEAN_NAME)
@Scope("prototype")
public class ReconfigureReplicationJob extends AbstractReconfigureReplicationJob {
	
	// Members
	
	public static final String BEAN_NAME = "AwsReconfigureReplicationJob";
	
	// Overriding methods

	@SuppressWarnings("unchecked")
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			final JobObject replicationJobObject = gr.reattach(request.getContext().getReplicationJobObject());
			
			// Do nothing, if failback job does not have any replication job
			if (replicationJobObject == null) {
				// A failback job without a linked replication job object ends as skipped, not
				// failed.
				return RunJobObjectActionResponse.skipped();
			}
			
			final Job replicationJob = gr.reattach(replicationJobObject.getJob());
			final SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
			
			// Logged against the new target vid before anything is written.
			alerter.l7info(Lang.get("services.jobrunner.job.action.processing.reconfigure.replication.job", replicationJobObject.getName(), replicationJob.getName()),
					sourceObject.getTargetVid());
			
			gr.write(() -> {
				// Reattached again inside the write block, because the outer reference was taken
				// outside it.
				final JobObject localReplicationJobObject = gr.reattach(replicationJobObject);
				localReplicationJobObject.setSourceVid(sourceObject.getTargetVid());
				
				Ec2Instance newInstance = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
				List<JobObjectComponentMapping> componentMappings = new ArrayList<>();
				// Each volume of the new instance becomes a NORMAL mapping with only a source vid.
				for (Volume volume : newInstance.getVolumes()) {
					JobObjectComponentMapping mapping = new JobObjectComponentMapping();
					mapping.setSourceVid(InventoryTypeService.toVid(volume)).setType(ComponentMapping.MAPPING_TYPE.NORMAL)
							.setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
					componentMappings.add(mapping);
				}
				
				localReplicationJobObject.updateComponentMappings(componentMappings);
				
				gr.save(localReplicationJobObject);
			});
		} catch (Throwable t) {
			alerter.error(t);
			// Catching Throwable also turns errors from reattach and the write block into this
			// non-retryable response.
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
		
		return RunJobObjectActionResponse.succeeded();
	}
	
}
