/*
 * Refreshes many discovery items one by one and synchronously through
 * RefreshDiscoveryItemOperation. Each item's failure is caught and reported through the alerter,
 * so the loop continues. run covers all items sorted by name, except those with pending changes
 * and assigned ones, and forwards the caller's error target, silence and lock-skip settings.
 * refreshOrphanedDiscoveryItems picks all items for an import, or else those in intermediate
 * statuses, and uses fixed settings.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractVmwareDiscoveryOperation {
  @Autowired
  private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
  @Autowired
  private VmwareDiscoveryItemService vmwareDiscoveryItemService;

  /**
   * Any failure that escapes the per-item handling, such as loading the list, surfaces as
   * VmwareDiscoveryServiceException.
   */
  public void run(RefreshAllDiscoveryItemsRequest request) throws VmwareDiscoveryServiceException {
    try {
      doRefreshAll(request);
    } catch (Throwable t) {
      throw new VmwareDiscoveryServiceException(t);
    }
  }

  /**
   * Refreshes discovery items in intermediate statuses, or all discovery items when the reason is 'IMPORT'.
   *
   * @throws VmwareDiscoveryServiceException
   */
  public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws VmwareDiscoveryServiceException {
    try {
      // equals is called on the constant, so a null reason selects the intermediate-status items
      // rather than failing.
      Collection<VmwareDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason) ?
          gr.getAll(VmwareDiscoveryItem.class) :
          vmwareDiscoveryItemService.getInIntermediateStatuses();

      for (VmwareDiscoveryItem di : items) {
        RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
        // Fixed settings rather than caller-supplied ones: synchronous, alarm as error target, not
        // silent, and skip-on-lock-fail on.
        discoveryRequest.
            setAsync(false).
            setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM).
            setSilent(false).
            setSkipOnLockFail(true);

        try {
          refreshDiscoveryItemOperation.run(discoveryRequest);
        } catch (Throwable t) {
          alerter.error(t);
        }
      }

    } catch (Throwable t) {
      throw new VmwareDiscoveryServiceException(t);
    }
  }

  /**
   * Filters out items with pending changes or assigned items and refreshes the rest.
   *
   * @throws VmwareDiscoveryServiceException
   */
  private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) throws VmwareDiscoveryServiceException {
    Collection<VmwareDiscoveryItem> diList = gr.getAllSortedByName(VmwareDiscoveryItem.class);
    for (VmwareDiscoveryItem di : diList) {
      // For example, of items A, B and C, where B has pending changes and C is assigned, only A is
      // refreshed.
      if (!di.getStateInfo().getChangeStatus().hasChanges() && !MultiTenantUtils.isAssignedDiscoveryItem(di)) {
        RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
        discoveryRequest.
            setAsync(false).
            setPreferredErrorTarget(request.getPreferredErrorTarget()).
            setSilent(request.isSilent()).
            setSkipOnLockFail(request.isSkipOnLockFail());

        try {
          // A failing item is reported, and the next one is still refreshed.
          refreshDiscoveryItemOperation.run(discoveryRequest);
        } catch (Throwable t) {
          alerter.error(t);
        }
      }
    }
  }

}
