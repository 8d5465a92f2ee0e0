/*
 * Refreshes physical discovery items one at a time through RefreshDiscoveryItemOperation, always
 * synchronously. A failure on one item goes to alerter and the loop moves on to the next item.
 * Only failures outside the per-item calls escape, wrapped in PhysicalDiscoveryServiceException.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("PhysicalRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractPhysicalDiscoveryOperation {

  @Autowired
  private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

  /**
   * Any Throwable from the full refresh, including a PhysicalDiscoveryServiceException, is wrapped
   * in a new PhysicalDiscoveryServiceException.
   */
  public void run(RefreshAllDiscoveryItemsRequest request)
      throws PhysicalDiscoveryServiceException {
    try {
      doRefreshAll(request);
    } catch (Throwable t) {
      throw new PhysicalDiscoveryServiceException(t);
    }
  }

  /**
   * For IMPORT every item is refreshed, for any other reason only the items the service returns as
   * in intermediate statuses; errors are routed to alarms, refreshes are not silent, and items
   * whose lock cannot be taken are skipped.
   */
  public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) 
      throws PhysicalDiscoveryServiceException {
    try{
      Collection<PhysicalDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
        ? gr.getAll(PhysicalDiscoveryItem.class)
        : physicalDiscoveryItemService.getInIntermediateStatuses();
      for (PhysicalDiscoveryItem di : items) {
        final RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest()
            .setDiscoveryItem(di);
        discoveryRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
              .setSilent(false).setSkipOnLockFail(true);
        try {
          refreshDiscoveryItemOperation.run(discoveryRequest);
        } catch (Throwable t) {
          alerter.error(t);
        }
      }    
    } catch (Throwable t) {
      throw new PhysicalDiscoveryServiceException(t);
    }
  }

  private void doRefreshAll(RefreshAllDiscoveryItemsRequest request)
      throws PhysicalDiscoveryServiceException {

    // Items are visited in name order; those with staged changes or assigned according to
    // MultiTenantUtils are skipped.
    Collection<PhysicalDiscoveryItem> diList = gr.getAllSortedByName(PhysicalDiscoveryItem.class);
    for (PhysicalDiscoveryItem di : diList) {

      if (!di.getStateInfo().getChangeStatus().hasChanges() 
          && !MultiTenantUtils.isAssignedDiscoveryItem(di)) {

        RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest()
            .setDiscoveryItem(di)
        ;
        // The caller's error target, silence and lock-fail settings are copied onto each item's
        // request, while async is always forced off.
        discoveryRequest
            .setAsync(false)
            .setPreferredErrorTarget(request.getPreferredErrorTarget())
            .setSilent(request.isSilent())
            .setSkipOnLockFail(request.isSkipOnLockFail());

        try {
          refreshDiscoveryItemOperation.run(discoveryRequest); 
        } catch (Throwable t) {
          alerter.error(t);
        }
      }
    }
  }

}
