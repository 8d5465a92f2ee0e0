/*
 * Runs a synchronous RefreshDiscoveryItemOperation for many Nutanix discovery items in turn. run
 * refreshes every item without pending changes, in name order, using the caller's error target and
 * flags. refreshOrphanedDiscoveryItems picks either all items or those in intermediate statuses,
 * depending on the state change reason, and reports errors as alarms. A failure on one item goes
 * to the alerter and the loop moves on to the next item, while failures outside the loop are
 * wrapped as NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.services.NutanixDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Allows to refresh all the NutanixDiscoveryItems.
 */
@Component("NutanixRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractNutanixDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private NutanixDiscoveryItemService nutanixDiscoveryItemService;

    /**
     * Enlist and refresh all Nutanix discovery items.
     * 
     * @param request The request to perform (refresh all discovery items).
     * @throws NutanixDiscoveryServiceException {@link NutanixDiscoveryServiceException}
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws NutanixDiscoveryServiceException {
        try {
            doRefreshAll(request);
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Refresh the orphaned Nutanix discovery items.
     * 
     * @param reason The reason of the state change.
     * @throws NutanixDiscoveryServiceException {@link NutanixDiscoveryServiceException}
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws NutanixDiscoveryServiceException {
        try {
            // IMPORT refreshes every item. Any other reason, null included, refreshes only the
            // items the service reports as being in intermediate statuses.
            Collection<NutanixDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ? gr.getAll(NutanixDiscoveryItem.class)
                    : nutanixDiscoveryItemService.getInIntermediateStatuses();

            for (NutanixDiscoveryItem di : items) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest()
                        .setDiscoveryItem(di);
                // Each refresh runs synchronously, is not silent, and raises errors as alarms. If
                // the item's lock cannot be taken, the refresh is skipped rather than failed.
                discoveryRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                        .setSilent(false)
                        .setSkipOnLockFail(true);
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                }
                catch (Throwable t) {
                    // Caught per item, so one failing refresh does not stop the others.
                    alerter.error(t);
                }
            }
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) {
        Collection<NutanixDiscoveryItem> diList = gr.getAllSortedByName(NutanixDiscoveryItem.class);
        for (NutanixDiscoveryItem di : diList) {
            // An item with unconfirmed changes is left as it is until those changes are confirmed
            // or rolled back.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                // Skip di while it has unconfirmed changes (stored in DI State Info)
                continue;
            }

            RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest()
                    .setDiscoveryItem(di);
            // Only async is fixed to false. The error target, silent and skip-on-lock-fail values
            // come from the caller's request.
            discoveryRequest.setAsync(false).setPreferredErrorTarget(request.getPreferredErrorTarget())
                    .setSilent(request.isSilent())
                    .setSkipOnLockFail(request.isSkipOnLockFail());
            try {
                refreshDiscoveryItemOperation.run(discoveryRequest);
            }
            catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

}
