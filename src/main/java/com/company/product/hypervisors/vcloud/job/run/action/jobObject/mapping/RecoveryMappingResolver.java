/*
 * Recovery variant of the vCloud mapping resolver, which adds defaults for storage and network.
 * Default storage comes from the same storage vid used for config files. The default network is
 * the target of the first NIC mapping on the source object that has a valid target vid.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.ValidationUtils;

import org.springframework.stereotype.Component;

/**
 * Registered under this bean name so it can be picked apart from other hypervisors' recovery
 * resolvers.
 */
@Component("VcloudRecoveryMappingResolver")
public class RecoveryMappingResolver extends AbstractMappingResolver {
 
	@Override
	public String resolveDefaultTargetStorage(SourceObject sourceObject) {
            // Same path as resolveConfigFileTargetStorage, so disks without their own mapping land
            // beside the VM configuration.
            return resolveTargetStorage(VcloudJobUtils.resolveStorageVidBySourceObject(sourceObject));
	}
	
	@Override
	public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
		String defaultTargetNetwork = null;
		// Mapping order decides the result. With two NIC mappings whose targets are both valid,
		// the first one's target is used.
		for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && ValidationUtils.isValidVid(cm.getTargetVid())) {
                    defaultTargetNetwork = cm.getTargetVid();
                    break;
            }
		}
		Net network = null;
		// If no NIC mapping has a valid target, the vid stays null, no lookup happens, and null is
		// returned.
		if(ValidationUtils.isValidVid(defaultTargetNetwork)){
		network = InventoryUtils.getExisting(gr, defaultTargetNetwork);
		}
		return network;
	}
}
