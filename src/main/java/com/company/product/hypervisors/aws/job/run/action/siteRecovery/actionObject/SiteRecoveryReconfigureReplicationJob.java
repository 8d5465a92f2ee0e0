/*
 * Points the replication job object at the instance created by an AWS recovery, so that
 * replication works from that instance. run skips items that have no replication job object, then
 * logs which job object is being reconfigured. Inside one gr write block it sets the job object's
 * source vid to the recovery object's target vid. It then replaces the component mappings with one
 * NORMAL mapping per volume of the new instance and saves the job object.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsReconfigureReplicationJob")
@Scope("prototype")
public class SiteRecoveryReconfigureReplicationJob extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			final JobObject replicationJobObject = request.getActionItemContext().getReplicationJobObject();
			if (replicationJobObject == null) {
				// Not every item has a replication job, so its absence skips the step rather than
				// failing it.
				return RunSiteRecoveryActionItemResponse.skipped();
			}
			final SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
			// The message names the job object and its job, and the alert is tied to the new
			// instance's vid.
			alerter.l7info(
					Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.reconfigure.replication.job",
							replicationJobObject.getName(), replicationJobObject.getJob().getName()),
					actionObject.getTargetVid());

			// The source vid change, the new mappings and the save all run in one write block, so
			// they are written together.
			gr.write(() -> {

				// The changes go to a copy reattached inside the write block, not to the object
				// taken from the request context.
				JobObject localReplicationJobObject = gr.reattach(replicationJobObject);

				localReplicationJobObject.setSourceVid(actionObject.getTargetVid());

				Ec2Instance newInstance = InventoryUtils.getExisting(gr, actionObject.getTargetVid());
				final List<JobObjectComponentMapping> componentMappings = new ArrayList<>();
				// Each volume gets one mapping, so an instance with two volumes yields two
				// mappings, each with both the configured and the current type set to NORMAL.
				for (final Volume volume: newInstance.getVolumes()) {
					final JobObjectComponentMapping mapping = new JobObjectComponentMapping();
					mapping.setSourceVid(InventoryTypeService.toVid(volume))
							.setType(ComponentMapping.MAPPING_TYPE.NORMAL)
							.setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
					componentMappings.add(mapping);
				}
				// The list passed here is built only from the new instance's volumes.
				localReplicationJobObject.updateComponentMappings(componentMappings);

				gr.save(localReplicationJobObject);
			});

			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			// Reconfiguration failures are not retried.
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
		}
	}
}
