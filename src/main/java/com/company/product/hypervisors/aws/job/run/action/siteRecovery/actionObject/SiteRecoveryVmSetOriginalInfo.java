/*
 * Records where the replication source Ec2Instance came from in the OriginalInfo of the Ami named
 * by the action object's source vid: its vid, name, region, key pair, subnet or availability zone,
 * instance type and security groups. It also sets the Ami's failover target vid to the action
 * object's target vid. Without a replication job object the action is skipped. When the source
 * instance is absent from inventory, nothing is written but the action still reports success.
 * Every read of the source instance and the Ami update happen inside one write block.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.services.KeyPairService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsVmSetOriginalInfo")
@Scope("prototype")
public class SiteRecoveryVmSetOriginalInfo extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
	@Autowired
	private KeyPairService keyPairService;

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		JobObject replicationJobObject = request.getActionItemContext().getReplicationJobObject();
		// With no replication job there is no source instance to copy from, so the action is
		// skipped before any inventory access.
		if (replicationJobObject == null) {
			return RunSiteRecoveryActionItemResponse.skipped();
		}

		try {
			SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());

			Ec2Instance sourceInstance = InventoryUtils.get(gr, replicationJobObject.getSourceVid());
			// A missing source instance falls through to succeeded without touching the Ami.
			if (sourceInstance != null) {
				gr.write(() -> {
					Ec2Instance localSourceInstance = gr.reattach(sourceInstance);
					String originalVid = InventoryTypeService.toVid(localSourceInstance);
					String originalName = localSourceInstance.getName();
					String originalLuVid = InventoryTypeService.toVid(localSourceInstance.getRegion());

					// The key pair is looked up by region and key name; if none matches, the
					// stored key pair vid is null.
					KeyPair keyPair = keyPairService.getByRegionAndKeyName(localSourceInstance.getRegion(),
							localSourceInstance.getKeyPairName());
					String originalKeyPairVid = keyPair != null ? InventoryTypeService.toVid(keyPair) : null;
					String originalSubnetVid = null;
					// Subnet and availability zone are exclusive. With a subnet, only the subnet
					// vid is stored and the zone vid is null. Without one, the zone vid is stored
					// and the subnet vid stays null.
					if (localSourceInstance.getSubnet() != null) {
						originalSubnetVid = InventoryTypeService.toVid(localSourceInstance.getSubnet());
					}
					String originalAvailabilityZoneVid = localSourceInstance.getSubnet() == null ?
							InventoryTypeService.toVid(localSourceInstance.getAvailabilityZone()) : null;
					String originalInstanceType = localSourceInstance.getInstanceType();
					// Security group vids are collected in the order the instance returns its
					// groups, then joined into one string by CommonUtils.getItemString.
					List<String> originalSecurityGroupVids = new ArrayList<>();
					for (SecurityGroup sg : localSourceInstance.getSecurityGroups()) {
						originalSecurityGroupVids.add(InventoryTypeService.toVid(sg));
					}

					Ami ami = InventoryUtils.getExisting(gr, actionObject.getSourceVid());
					// The OriginalInfo is created only when absent. An existing one is updated in
					// place, and every field is overwritten, including with nulls.
					if (ami.getOriginalInfo() == null) {
						ami.setOriginalInfo(new OriginalInfo());
					}
					ami.getOriginalInfo().setVid(originalVid).setName(originalName).setLuVid(originalLuVid)
							.setKeyPairVid(originalKeyPairVid).setSubnetVid(originalSubnetVid)
							.setAvailabilityZoneVid(originalAvailabilityZoneVid).setInstanceType(originalInstanceType)
							.setSecurityGroupVids(CommonUtils.getItemString(originalSecurityGroupVids));
					// The failover target is taken from the action object, not from the
					// replication job.
					ami.setFailoverTargetVid(actionObject.getTargetVid());
					gr.save(ami);
				});
			}
		} catch (Exception e) {
			// Exceptions are alerted and fail the action. Errors that are not Exceptions propagate.
			alerter.error(e);
			// Failure here is final: retry is disabled.
			return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(false);
		}

		return RunSiteRecoveryActionItemResponse.succeeded();
	}
}
