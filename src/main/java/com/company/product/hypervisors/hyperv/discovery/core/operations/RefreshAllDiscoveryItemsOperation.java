/*
 * Refreshes Hyper-V discovery items one at a time, synchronously, by handing each one to
 * RefreshDiscoveryItemOperation. run walks all items sorted by name. It skips items with pending
 * changes and items that MultiTenantUtils reports as assigned, and copies error target, silence
 * and lock-skip settings from the request. refreshOrphanedDiscoveryItems serves a multitenancy
 * state change with fixed settings. A failure on one item goes to the alerter, and the loop moves
 * on to the next item.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.services.HypervDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractHypervDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private HypervDiscoveryItemService hypervDiscoveryItemService;

    public void run(RefreshAllDiscoveryItemsRequest request) throws HypervDiscoveryServiceException {

        try {
            doRefreshAll(request);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervDiscoveryServiceException {
        try {
            // IMPORT refreshes every item; any other reason refreshes only items in intermediate
            // statuses.
            Collection<HypervDiscoveryItem> items = (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)) ? gr.getAll(HypervDiscoveryItem.class) :  hypervDiscoveryItemService.getInIntermediateStatuses();

            for (HypervDiscoveryItem di : items) {

                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // Settings are fixed here: errors go to alarms, output is not silent, and lock
                // failures are skipped, unlike doRefreshAll, which copies them from the incoming
                // request.
                discoveryRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM).setSilent(false).setSkipOnLockFail(true);

                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) throws HypervDiscoveryServiceException {

        // Items are refreshed in name order, one after another.
        Collection<HypervDiscoveryItem> diList = gr.getAllSortedByName(HypervDiscoveryItem.class);

        for (HypervDiscoveryItem di : diList) {

            // Items with pending changes are left alone, so a refresh does not overwrite
            // unconfirmed edits.
            if (!di.getStateInfo().getChangeStatus().hasChanges() && !MultiTenantUtils.isAssignedDiscoveryItem(di)) {

                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                discoveryRequest.setAsync(false).setPreferredErrorTarget(request.getPreferredErrorTarget()).setSilent(request.isSilent()).setSkipOnLockFail(request.isSkipOnLockFail());
                
                // Caught per item, so one failing item does not stop the rest.
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

}
