/*
 * Finds inventory VMs by a search string, using a request that gives the identification method and
 * how to match. NAME searches the name attribute and ID searches uuid. TAG, and any method without
 * an attribute, returns an empty list without querying. Any other method or match option throws
 * FeatureNotSupportedException, and every failure reaches callers wrapped in
 * NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NutanixGetVirtualMachinesOperation")
public class GetVirtualMachinesOperation extends AbstractNutanixDiscoveryOperation {
    /**
     * This class declares its own field, and this class's code reads it instead of any inherited
     * field with the same name.
     */
    @Autowired
    private GenericResolver gr;

    public List<VirtualMachine> run(final GetVirtualMachinesRequest request) throws NutanixDiscoveryServiceException {
        List<VirtualMachine> vmList;

        try {
            String attribute = null;

            switch (request.getIdentificationMethod()) {
                case NAME:
                    attribute = "name";
                    break;
                case ID:
                    attribute = "uuid";
                    break;
                // TAG leaves attribute null, so the result stays the empty list set below.
                case TAG:
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported method: " + request.getIdentificationMethod());
            }

            vmList = Collections.<VirtualMachine>emptyList();

            if (attribute != null) {
                final String searchString = request.getSearchString();
                switch (request.getIdentificationMethodOptions()) {
                    case EQUALS:
                         // An exact match is requested with the Restriction.NAME_ASC_CI
                         // restriction. The other options use resolver searches sorted by name.
                         vmList = this.gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI,
                                 new Object[]{attribute, searchString});
                         break;
                    case CONTAINS:
                        vmList = this.gr.searchByPartialSortedByName(VirtualMachine.class, attribute, searchString);
                        break;
                    case STARTS_WITH:
                        vmList = this.gr.searchByStartingSortedByName(VirtualMachine.class, attribute, searchString);
                        break;
                    case ENDS_WITH:
                        vmList = this.gr.searchByEndingSortedByName(VirtualMachine.class, attribute, searchString);
                        break;
                    default:
                        // Reached only for a match option with no case above, and only when an
                        // attribute was chosen, so TAG never gets here.
                        throw new FeatureNotSupportedException("unsupported option: " + request.getIdentificationMethodOptions());
                }
            }
        } catch (final Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }

        return vmList;
    }
}
