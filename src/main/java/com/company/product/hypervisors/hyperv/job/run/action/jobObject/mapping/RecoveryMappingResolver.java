/*
 * Resolves recovery mappings. The job object's target storage path serves as the default storage,
 * and the default network comes from the first usable NIC mapping.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.ValidationUtils;

import org.springframework.stereotype.Component;

@Component("HypervRecoveryMappingResolver")
public class RecoveryMappingResolver extends AbstractMappingResolver
{
	@Override
	public String resolveDefaultTargetStorage(SourceObject sourceObject)
	{
		return sourceObject.getTargetStoragePath();
	}

	@Override
	public Net resolveDefaultTargetNetwork(SourceObject sourceObject)
	{
		// The first component mapping whose source is a virtual NIC and whose target vid is valid
		// supplies the network. NIC mappings with an invalid target vid are skipped.
		String defaultTargetNetwork = null;
		// Find first NIC that allows selection of an existing target network.
		for (ComponentMapping cm : sourceObject.getComponentMappings())
		{
			if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && ValidationUtils.isValidVid(cm.getTargetVid()))
			{
				defaultTargetNetwork = cm.getTargetVid();
				break;
			}
		}

		Network network = null;
		// If no mapping qualifies, null is returned without any inventory lookup.
		if (ValidationUtils.isValidVid(defaultTargetNetwork))
		{
			network  = InventoryUtils.getExisting(gr, defaultTargetNetwork);
		}
		return network;
	}
}
