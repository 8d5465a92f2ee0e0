/*
 * Removes everything stored for an HPE 3PAR discovery item. Inside a single write callback it
 * reattaches the item, then deletes the item's volume-to-datastore mappings, its hosts and its
 * volumes, in that order, each through its own service.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.operations;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParHostService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParVolumeService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.mapping.Hpe3ParVolumeVmwareDatastoreMappingService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("Hpe3ParRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<Hpe3ParDiscoveryItem> {

	@Autowired
	private Hpe3ParVolumeService hpe3ParVolumeService;

	@Autowired
	private Hpe3ParHostService hpe3ParHostService;

	@Autowired
	private Hpe3ParVolumeVmwareDatastoreMappingService hpe3ParVolumeVmwareDatastoreMappingService;

	@Override
	protected void removeDiscoveryItemContents(final Hpe3ParDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		try {
			// All three removals run in one write callback and receive the reattached item, so
			// none of them works on the possibly detached argument.
			gr.write(() -> {
				Hpe3ParDiscoveryItem localDi = gr.reattach(discoveryItem);
				hpe3ParVolumeVmwareDatastoreMappingService.removeHpe3ParVolumeMapping(localDi);
				hpe3ParHostService.removeByDiscoveryItem(localDi);
				hpe3ParVolumeService.removeByDiscoveryItem(localDi);
			});
		} catch (Throwable t) {
			// Any throwable from the callback becomes a HypervisorDiscoveryServiceException with
			// the original as its cause. This includes errors and the services' own checked
			// exceptions.
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
}
