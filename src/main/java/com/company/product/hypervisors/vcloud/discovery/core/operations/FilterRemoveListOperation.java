/*
 * Withdraws an item, and then its ancestors in turn, from a plan of items to be removed from
 * inventory. plannedForRemoval maps each inventory type to the ids scheduled for removal.
 * removeFromList deletes the item's id from its type's set, logs the sparing through alerter with
 * the given reason, and repeats for the parent.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

	@Autowired
	VappService vappService;

	@Autowired
	VirtualMachineService virtualMachineService;

	/**
	 * No removals beyond the planned items are made for vCloud.
	 */
	@Override
	protected void removeAdditionalItems(
			Map<HasTypeId, Set<Long>> plannedForRemoval) {
		// do nothing
	}

	@Override
	protected void removeFromList(String vid,
			Map<HasTypeId, Set<Long>> plannedForRemoval, final String reason) {
		// A null vid or plan leaves the plan unchanged.
		if (vid == null || plannedForRemoval == null) {
			return;
		}
		String currentVid = vid;
		// Serves as a queue that never holds more than one vid, since each pass adds at most the
		// single parent.
		List<String> vidList = new ArrayList<String>(1);
		vidList.add(currentVid);
		// walk up the hierarchy, sparing each ancestor planned for removal
		do {
			currentVid = vidList.get(0);
			vidList.remove(0);
			if (currentVid != null) {
				TypeInfo typeInfo = InventoryTypeService
						.getTypeInfoFromVid(currentVid);
				// The walk ends at the first vid whose type has no candidates, whose item is
				// missing or not Hierarchical, or whose id was not planned; ancestors above it
				// stay planned. For example, sparing a VM inside a planned vApp spares the vApp
				// too, and moves on to the vApp's parent.
				Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
				if (candidates != null && !candidates.isEmpty()) {
					Identifiable item = (Identifiable) InventoryUtils
							.get(gr, currentVid);
					if (item != null && item instanceof Hierarchical
							&& candidates.remove(item.getId())) {
						// The starting item is logged with the sparing1 message key, and every
						// ancestor with sparing4.
						alerter.l7info(
								Options.prefixedBy(item),
								currentVid.equals(vid) ? "vcloud.services.discovery.ict.sparing1"
										: "vcloud.services.discovery.ict.sparing4",
								reason);
						Identifiable parent = (Identifiable) ((Hierarchical) item)
								.getParent();
						if (parent != null) {
							vidList.add(InventoryTypeService.toVid(parent));
						}
						alerter.l7info(Options.prefixedBy(item),
								currentVid.equals(vid) ? "vcloud.services.discovery.ict.sparing1"
										: "vcloud.services.discovery.ict.sparing4",
								reason);
					}
				}
			}
		} while (vidList.size() > 0);
	}

}
