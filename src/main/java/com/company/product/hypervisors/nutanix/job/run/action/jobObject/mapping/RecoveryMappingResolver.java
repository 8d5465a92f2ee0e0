/*
 * Recovery variant of the mapping resolver that fills in the two defaults the base class leaves
 * null. Default target storage is resolved from the source object's target storage vid, the same
 * vid used for config files. The default network is taken from the source object's component
 * mappings.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.ValidationUtils;

import org.springframework.stereotype.Component;

@Component("NutanixRecoveryMappingResolver")
public class RecoveryMappingResolver extends AbstractMappingResolver {

	@Override
	public String resolveDefaultTargetStorage(SourceObject sourceObject) {
		return resolveTargetStorage(sourceObject.getTargetStorageVid());
	}

	@Override
	public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
		String defaultTargetNetwork = null;
		Network network = null;

		// Picks the first mapping whose source is a virtual NIC and whose target vid is valid, and
		// ignores any later NIC mappings. If no mapping qualifies, the vid stays null, the
		// inventory lookup is skipped and the method returns null.
		for (ComponentMapping cm : sourceObject.getComponentMappings()) {
			if (InventoryTypeService.isVirtualNic(cm.getSourceVid())
					&& ValidationUtils.isValidVid(cm.getTargetVid())) {
				defaultTargetNetwork = cm.getTargetVid();
				break;
			}
		}

		if (ValidationUtils.isValidVid(defaultTargetNetwork)) {
			network = (Network) InventoryUtils.getExisting(gr, defaultTargetNetwork);
		}

		return network;
	}

}
