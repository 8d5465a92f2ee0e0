/*
 * Spares inventory items from a pending removal plan while something still uses them: the
 * discovery-item-aware items of every AWS deployment info, and the current and desired buckets of
 * S3-compatible backup repositories. removeAdditionalItems gathers the vid of each such item and
 * passes it, with a localized reason, to removeFromList. removeFromList removes that item's id
 * from the plan and then follows links to more items: the item's parent and, for an EC2 instance,
 * its security groups, tags, subnet and availability zone. The plannedForRemoval map holds ids per
 * type; every call changes it in place, so later calls see what earlier calls already spared.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component("AwsFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

	/**
	 * Removes from plannedForRemoval all items that are used by a DeploymentInfo or an S3 compatible backup repository,
	 * including (recursively) their parent and related items that are themselves planned for removal.
	 */
	@Override
	protected void removeAdditionalItems(final Map<HasTypeId, Set<Long>> plannedForRemoval) {
		List<AwsDeploymentInfo> deploymentInfos = gr.getAll(AwsDeploymentInfo.class);
		for (AwsDeploymentInfo deploymentInfo : deploymentInfos) {
			// Once isEmpty reports nothing left to spare, the method returns; this also skips the
			// backup repository pass below.
			if (isEmpty(plannedForRemoval)) {
				return;
			}
			List<DiscoveryItemAware<AwsDiscoveryItem>> discoveryItemAwareItems =
					deploymentInfo.getDiscoveryItemAwareItems();
			for (DiscoveryItemAware<AwsDiscoveryItem> discoveryItemAware : discoveryItemAwareItems) {
				String vid = InventoryTypeService.toVid(discoveryItemAware);
				// The reason names the discovery item of the using item, for the log entry written
				// in removeFromList.
				String reason = Lang.get("services.discovery.ict.reason4", discoveryItemAware.getDiscoveryItem().getName());
				removeFromList(vid, plannedForRemoval, reason);
			}
		}
		// Backup repositories
		List<BackupRepository> backupRepositories = gr.getMultipleByAttribute(BackupRepository.class, null, "type", BackupRepository.TYPE.getS3Compatible());
		// Each repository can protect two buckets: the one it uses now and the one it is meant to
		// use.
		for (BackupRepository backupRepository : backupRepositories) {
			Bucket bucket = backupRepository.getBucket();
			Bucket bucketDesired = backupRepository.getBucketDesired();
			if (bucket != null) {
				String bucketVid = InventoryTypeService.toVid(bucket);
				String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
				removeFromList(bucketVid, plannedForRemoval, reason);
			}
			// The desired bucket is handled only when it is a different bucket, compared by id.
			// With bucket id 5 and desired id 5 it is skipped; with desired id 7 both buckets are
			// spared.
			if (bucketDesired != null && (bucket == null || !bucket.getId().equals(bucketDesired.getId()))) {
				String bucketDesiredVid = InventoryTypeService.toVid(bucketDesired);
				String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
				removeFromList(bucketDesiredVid, plannedForRemoval, reason);
			}
		}
	}

	@Override
	protected void removeFromList(final String vid, final Map<HasTypeId, Set<Long>> plannedForRemoval, final String reason) {
		// A null vid or plan leaves the plan as it is.
		if (vid == null || plannedForRemoval == null) {
			return;
		}
		String currentVid = vid;
		// The list works as a FIFO queue: vids are taken from the front and related vids are added
		// at the back, so items are visited breadth first starting from vid.
		List<String> vidList = new ArrayList<>(1);
		vidList.add(currentVid);
		do {
			currentVid = vidList.get(0);
			vidList.remove(0);
			if (currentVid != null) {
				TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
				// Only items whose type still has planned ids are looked up. Links are not
				// followed from an item that is not planned, so its parent stays planned unless
				// something else reaches it.
				Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
				if (candidates != null && !candidates.isEmpty()) {
					Identifiable item = InventoryUtils.get(gr, currentVid);
					// Items that are not Hierarchical are neither spared nor expanded, even when
					// they are planned.
					if (item != null && item instanceof Hierarchical) {
						// remove returns true only the first time an id is taken from the set. A
						// vid that is queued again is therefore not logged or expanded a second
						// time, and this ends the walk on cycles.
						if (candidates.remove(item.getId())) {
							// sparing1 is logged for the item passed in, and sparing4 for items
							// reached through it.
							alerter.l7info(Options.prefixedBy(item), currentVid.equals(vid) ? "aws.services.discovery.ict.sparing1" :
									"aws.services.discovery.ict.sparing4", reason);
							Identifiable parent = (Identifiable) ((Hierarchical)item).getParent();
							if (parent != null) {
								vidList.add(InventoryTypeService.toVid(parent));
							}
							// An EC2 instance also spares the network and tagging items it refers
							// to, as long as they are planned too.
							if (item instanceof Ec2Instance) {
								Ec2Instance ec2Instance = (Ec2Instance)item;
								vidList.addAll(ec2Instance.getSecurityGroups().stream().map(InventoryTypeService::toVid).
										collect(Collectors.toList()));
								vidList.addAll(ec2Instance.getTags().stream().map(InventoryTypeService::toVid).
										collect(Collectors.toList()));
								if (ec2Instance.getSubnet() != null) {
									vidList.add(InventoryTypeService.toVid(ec2Instance.getSubnet()));
								}
								if (ec2Instance.getAvailabilityZone() != null) {
									vidList.add(InventoryTypeService.toVid(ec2Instance.getAvailabilityZone()));
								}
							}
						}
					}
				}
			}
		} while (vidList.size() > 0);
	}
}
