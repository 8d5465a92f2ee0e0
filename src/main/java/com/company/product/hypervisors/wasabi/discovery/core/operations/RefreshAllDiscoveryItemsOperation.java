/*
 * Refreshes Wasabi discovery items one after another by handing each to
 * RefreshDiscoveryItemOperation as a synchronous request. run refreshes every item in name order
 * and skips items with pending changes, using the caller's error target, silence and lock options.
 * refreshOrphanedDiscoveryItems instead picks all items or only those in intermediate statuses and
 * uses fixed options. A failure on one item goes to the alerter and the loop moves on; failures
 * outside the loop are wrapped in WasabiDiscoveryServiceException.
 */
package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("WasabiRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractWasabiDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private WasabiDiscoveryItemService wasabiDiscoveryItemService;

    /**
     * Any Throwable from the full refresh is rethrown wrapped, so callers see a single exception
     * type.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws WasabiDiscoveryServiceException {
        try {
            doRefreshAll(request);
        } catch (Throwable t) {
            throw new WasabiDiscoveryServiceException(t);
        }

    }

    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON by) throws WasabiDiscoveryServiceException {
        try {
            // An IMPORT reason refreshes every item; any other reason, including null, refreshes
            // only items in intermediate statuses.
            Collection<WasabiDiscoveryItem> diList = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(by)
                ? gr.getAll(WasabiDiscoveryItem.class) : wasabiDiscoveryItemService.getInIntermediateStatuses();
            for (WasabiDiscoveryItem di : diList) {
                RefreshDiscoveryItemRequest dr = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // Fixed options apply here: the call is synchronous, errors go to an alarm, output
                // is not silent, and an item whose lock cannot be taken is skipped.
                dr.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM).setSilent(false).setSkipOnLockFail(true);
                try {
                    refreshDiscoveryItemOperation.run(dr);
                } catch (Throwable t) {
                    // One failing item is reported and the loop continues with the rest.
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new WasabiDiscoveryServiceException(t);
        }
    }

    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) throws WasabiDiscoveryServiceException {
        Collection<WasabiDiscoveryItem> diList = gr.getAllSortedByName(WasabiDiscoveryItem.class);
        for (WasabiDiscoveryItem di : diList) {
            // Items with pending edits are left alone so the refresh does not act on them while
            // those changes are outstanding.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                continue;
            }
            RefreshDiscoveryItemRequest dr = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
            // Async is forced off so the items run one at a time in name order; the other options
            // are copied from the incoming request.
            dr.setAsync(false).setPreferredErrorTarget(request.getPreferredErrorTarget()).setSilent(request.isSilent()).setSkipOnLockFail(request.isSkipOnLockFail());
            try {
                refreshDiscoveryItemOperation.run(dr);
            } catch (Throwable t) {
                // A failure on one item is reported to the alerter and the remaining items are
                // still refreshed.
                alerter.error(t);
            }
        }
    }

}
