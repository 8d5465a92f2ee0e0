/*
 * Reworks a removal plan, a map from type to id sets, so that the item named by a vid and every
 * ancestor above it are spared. It climbs from the item through getParent, takes each id out of
 * its type's set and logs it, and for a virtual NIC also spares that NIC's network. The walk stops
 * silently when a type has no set or an item cannot be resolved or is not hierarchical.
 * removeAdditionalItems adds nothing.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component("HypervFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

	@Override
	protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
	}

	@Override
	protected void removeFromList(String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
		String currentVid = vid;
		Identifiable item;
		do {
			TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
			Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
			// A type missing from the plan ends the whole walk, so ancestors above it are not
			// spared either.
			if (candidates == null) {
				// stop processing if this can't be sure.
				return;
			}

			item = (Identifiable)InventoryUtils.get(gr, currentVid);
			if (item == null || !(item instanceof Hierarchical)) {
				// stop processing if this can't be sure.
				return;
			}

			// An id that was not planned for removal is skipped, but the walk still continues
			// upward.
			if (candidates.remove(item.getId())) {
				alerter.l7info(Options.prefixedBy(new Identifiable[]{ item }), currentVid.equals(vid) ? "hyperv.services.discovery.ict.sparing1" : "hyperv.services.discovery.ict.sparing4", new Object[]{ reason });

				if (item instanceof VirtualNic) {
					// special procedure for networks.
					spareParentNetwork((VirtualNic)item, plannedForRemoval);
				}
			} else {
				assert true;
				// do nothing on purpose. this is okay.
			}

			// The next vid is computed from the parent itself, so the parent's type decides which
			// candidate set is checked next.
			item = (Identifiable)((Hierarchical)item).getParent();
			currentVid = item != null ? InventoryTypeService.toVid(item) : null;
		} while (item != null);
	}


	/**
	 * The network is removed from the plan only if it was planned, and the log names the NIC that
	 * kept it.
	 */
	private void spareParentNetwork(VirtualNic nic, Map<HasTypeId, Set<Long>> plannedForRemoval) {
		Network network = nic.getNetwork();
		if (network != null) {
			Set<Long> networks = plannedForRemoval.get(HypervConstants.TYPE.HYPERV_NETWORK);
			if (networks != null && networks.contains(network.getId())) {
				networks.remove(network.getId());
				alerter.l7info(Options.prefixedBy(new Identifiable[]{ network }), "hyperv.services.discovery.ict.sparing3", new Object[]{ nic.getName() });
			}
		}
	}

}
