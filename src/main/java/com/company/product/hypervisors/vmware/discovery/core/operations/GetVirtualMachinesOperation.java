/*
 * Looks up discovered virtual machines that match a request's search string, picking the attribute
 * from the identification method and the match style from its options. NAME searches name and ID
 * searches instanceUuid; any other method returns an empty list without a query. Any failure, an
 * unsupported option included, is wrapped in VmwareDiscoveryServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareGetVirtualMachinesOperation")
public class GetVirtualMachinesOperation extends AbstractVmwareDiscoveryOperation {

  /**
   * Resolver that serves all four match styles.
   */
  @Autowired
  private GenericResolver gr;

  public List<VirtualMachine> run(GetVirtualMachinesRequest request) throws VmwareDiscoveryServiceException {
    try {
      String attribute = null;
      // attribute stays null for methods other than NAME and ID, which leads to the empty list at
      // the end.
      switch (request.getIdentificationMethod()) {
        case NAME:
          attribute = "name";
          break;
        case ID:
          attribute = "instanceUuid";
          break;
      }
      if (attribute != null) {
        String searchString = request.getSearchString();
        switch (request.getIdentificationMethodOptions()) {
          case EQUALS:
            // Exact match ordered by Restriction.NAME_ASC_CI; the other three options use the
            // resolver's name-sorted searches.
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, attribute, searchString);
          case CONTAINS:
            return gr.searchByPartialSortedByName(VirtualMachine.class, attribute, searchString);
          case STARTS_WITH:
            return gr.searchByStartingSortedByName(VirtualMachine.class, attribute, searchString);
          case ENDS_WITH:
            return gr.searchByEndingSortedByName(VirtualMachine.class, attribute, searchString);
          default:
            // Thrown inside the try, so callers receive it wrapped in
            // VmwareDiscoveryServiceException.
            throw new FeatureNotSupportedException("Unsupported option: " + request.getIdentificationMethodOptions());
        }
      }
    } catch (Throwable t) {
      throw new VmwareDiscoveryServiceException(t);
    }
    return Collections.emptyList();
  }
}
