/*
 * Looks up stored EC2 instances for a virtual machine request. The identification method picks the
 * attribute to search: the name tag or the instance ID. The option picks how to match it: exact,
 * contains, starts with or ends with. Any identification method other than these two gives an
 * empty list without a query.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.hyperv.discovery.core.operations.AbstractHypervDiscoveryOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GetEc2InstancesOperation extends AbstractHypervDiscoveryOperation {
    @Autowired
    private GenericResolver gr;

    public List<Ec2Instance> run(final GetVirtualMachinesRequest request) throws AwsDiscoveryServiceException {
        try {
            String attribute = null;
            // A null identification method throws here, and the catch below wraps the error.
            switch (request.getIdentificationMethod()) {
                case NAME:
                    attribute = "nameTag";
                    break;
                case ID:
                    attribute = "instanceId";
                // Any method other than NAME and ID leaves attribute null.
                default:
            }
            if (attribute != null) {
                final String searchString = request.getSearchString();
                switch (request.getIdentificationMethodOptions()) {
                    case EQUALS:
                        // Exact matches are sorted by name, ignoring case, through
                        // Restriction.NAME_ASC_CI. The other options use the resolver's
                        // name-sorted search variants.
                        return gr.getMultipleByAttribute(Ec2Instance.class, Restriction.NAME_ASC_CI, attribute, searchString);
                    case CONTAINS:
                        return gr.searchByPartialSortedByName(Ec2Instance.class, attribute, searchString);
                    case STARTS_WITH:
                        return gr.searchByStartingSortedByName(Ec2Instance.class, attribute, searchString);
                    case ENDS_WITH:
                        return gr.searchByEndingSortedByName(Ec2Instance.class, attribute, searchString);
                    default:
                        // An option not listed here throws, and the catch below wraps it like any
                        // other error.
                        throw new FeatureNotSupportedException("Unsupported option: "+request.getIdentificationMethodOptions());
                }
            }
            return Collections.emptyList();
        } catch (final Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
