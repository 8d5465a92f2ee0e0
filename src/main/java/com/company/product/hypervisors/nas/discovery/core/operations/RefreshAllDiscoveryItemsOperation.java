/*
 * Refreshes discovery items one after another through RefreshDiscoveryItemOperation, each call
 * synchronous. run refreshes items in name order, skipping those with pending edits and those for
 * which MultiTenantUtils.isAssignedDiscoveryItem holds. refreshOrphanedDiscoveryItems picks items
 * by the state-change reason and skips none of them. On both paths, one item's failure is logged
 * and the loop goes on. Only a failure outside the loop, such as the item query, reaches the
 * caller, wrapped.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.hypervisors.nas.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.services.NasDiscoveryItemService;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NasRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractDiscoveryOperation {

  @Autowired
  private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

  @Autowired
  private NasDiscoveryItemService nasDiscoveryItemService;

  /**
   * Any failure, checked or unchecked, reaches the caller as NasDiscoveryServiceException.
   */
  public void run(RefreshAllDiscoveryItemsRequest request)
      throws NasDiscoveryServiceException {
    try {
      doRefreshAll(request);
    } catch (Throwable t) {
      // Wrapping even Errors gives callers a single exception type to handle.
      throw new NasDiscoveryServiceException(t);
    }
  }

  /**
   * Unlike doRefreshAll, this never skips items with pending edits, and errors always go to alarms
   * rather than to a caller-chosen target.
   */
  public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) 
      throws NasDiscoveryServiceException {
    try{
      // On IMPORT every item is refreshed; for any other reason, only items in intermediate
      // statuses.
      Collection<NasDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
        ? gr.getAll(NasDiscoveryItem.class)
        : nasDiscoveryItemService.getInIntermediateStatuses();
      for (NasDiscoveryItem di : items) {
        final RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest()
            .setDiscoveryItem(di);
        // Refreshes one at a time, reports errors as alarms, and skips an item whose lock is
        // already taken.
        discoveryRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
              .setSilent(false).setSkipOnLockFail(true);
        try {
          refreshDiscoveryItemOperation.run(discoveryRequest);
        } catch (Throwable t) {
          // A failed item is logged and the next one still runs. An item whose lock is taken
          // returns from run without an exception.
          alerter.error(t);
        }
      }    
    } catch (Throwable t) {
      throw new NasDiscoveryServiceException(t);
    }
  }

  private void doRefreshAll(RefreshAllDiscoveryItemsRequest request)
      throws NasDiscoveryServiceException {

    // Sorting by name fixes the refresh order, so log lines and alarms come out in a repeatable
    // order.
    Collection<NasDiscoveryItem> diList = gr.getAllSortedByName(NasDiscoveryItem.class);
    for (NasDiscoveryItem di : diList) {

      // Skips items with pending changes and items for which isAssignedDiscoveryItem holds.
      if (!di.getStateInfo().getChangeStatus().hasChanges() 
          && !MultiTenantUtils.isAssignedDiscoveryItem(di)) {

        RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest()
            .setDiscoveryItem(di)
        ;
        // The caller's error target, silent and skip-on-lock-fail flags carry over. Refreshes are
        // always synchronous, so items run in name order.
        discoveryRequest
            .setAsync(false)
            .setPreferredErrorTarget(request.getPreferredErrorTarget())
            .setSilent(request.isSilent())
            .setSkipOnLockFail(request.isSkipOnLockFail());

        try {
          refreshDiscoveryItemOperation.run(discoveryRequest); 
        } catch (Throwable t) {
          // Each failure is logged per item so the rest of the list is still refreshed.
          // RefreshDiscoveryItemOperation has already reported the failure to the chosen target
          // before it rethrows.
          alerter.error(t);
        }
      }
    }
  }

}
