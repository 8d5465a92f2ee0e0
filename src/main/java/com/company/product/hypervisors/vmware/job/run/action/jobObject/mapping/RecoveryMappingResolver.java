/*
 * Recovery variant of the mapping resolver. It uses the source object's target storage as the
 * default storage, so default and config-file storage resolve to the same id. It takes the default
 * network from the component mappings.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.ValidationUtils;

import org.springframework.stereotype.Component;

/**
 * Resource mapping that resolves default target storage and network from the
 * source object's mapping. The default target storage is also used for the
 * configuration metadata.
 */
@Component("VmwareRecoveryMappingResolver")
public class RecoveryMappingResolver extends AbstractMappingResolver {

	@Override
	public String resolveDefaultTargetStorage(SourceObject sourceObject) {
		return resolveTargetStorage(sourceObject.getTargetStorageVid());
	}

	@Override
	public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
		// Scans the mappings in order and keeps the target vid of the first one whose source is a
		// virtual NIC and whose target vid is valid. Later NIC mappings are ignored.
		String defaultTargetNetwork = null;
		for (ComponentMapping cm : sourceObject.getComponentMappings()) {
			if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) &&
					ValidationUtils.isValidVid(cm.getTargetVid())) {
				defaultTargetNetwork = cm.getTargetVid();
				break;
			}
		}
		Network network = null;
		// If no mapping qualified, the vid stays null and is checked before the lookup. The method
		// then returns null, the same as the inherited default.
		if (ValidationUtils.isValidVid(defaultTargetNetwork)) {
			network = (Network) InventoryUtils.getExisting(gr, defaultTargetNetwork);
		}
		return network;
	}
}
