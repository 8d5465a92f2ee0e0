/*
 * Finds Hyper-V VMs by name or VM id, matching equal, containing, starting-with or ending-with
 * text through GenericResolver. Any other identification method returns an empty list. An
 * unsupported match option throws, and every failure is wrapped in
 * HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervGetVirtualMachinesOperation")
public class GetVirtualMachinesOperation extends AbstractHypervDiscoveryOperation {

	/**
	 * This field hides any inherited gr inside this class, so the lookups below use this injected
	 * instance.
	 */
	@Autowired
	private GenericResolver gr;


	public List<VirtualMachine> run(GetVirtualMachinesRequest request) throws HypervDiscoveryServiceException {

		try {
			// The attribute holds the entity property name to search. It stays null for unhandled
			// identification methods, which leads to the empty result.
			String attribute = null;
			switch (request.getIdentificationMethod()) {
				case NAME:
					attribute = "name";
					break;
				case ID:
					attribute = "vmId";
					break;
				default:
					break;
			}
			if (attribute != null) {
				String searchString = request.getSearchString();

				switch (request.getIdentificationMethodOptions()) {
					case EQUALS:
						return gr
								.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, new Object[]{attribute, searchString});
					case CONTAINS:
						return gr.searchByPartialSortedByName(VirtualMachine.class, attribute, searchString);
					case STARTS_WITH:
						return gr.searchByStartingSortedByName(VirtualMachine.class, attribute, searchString);
					case ENDS_WITH:
						return gr.searchByEndingSortedByName(VirtualMachine.class, attribute, searchString);
					default:
						throw new FeatureNotSupportedException("Unsupported option: " + request.getIdentificationMethodOptions());
				}
			} else {
				// Collections.emptyList is immutable, so callers must not add to this result.
				return Collections.emptyList();
			}
		}catch(Throwable t){
		    throw new HypervDiscoveryServiceException(t);
		}
	}
}
