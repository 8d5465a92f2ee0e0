package com.company.product.hypervisors.hpe3par.discovery.core.operations;

import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParDiscoveryServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 3PAR Refresh all discovery items operation.
 */
@Component("Hpe3ParRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation
        extends AbstractHpe3ParDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private Hpe3ParDiscoveryItemService hpe3ParDiscoveryItemService;

    /**
     * Any failure, even a Hpe3ParDiscoveryServiceException from doRefreshAll, is wrapped again, so
     * callers may see nested exceptions.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws Hpe3ParDiscoveryServiceException {
        try {
            doRefreshAll(request);
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    /**
     * Refresh orphaned items: all of them after an import, otherwise the ones in intermediate statuses.
     * 
     * @param reason Reason that triggered the computation
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws Hpe3ParDiscoveryServiceException {
        // After an import, every item is refreshed whatever its change status; for other reasons
        // only items in intermediate statuses are. Settings are fixed: synchronous, errors to
        // ALARM, not silent, skipped when the lock cannot be taken, so a locked item does not stop
        // the loop.
        try {
            Collection<Hpe3ParDiscoveryItem> discoveryItems;
            // Execution scope is depending on the reason that triggered the method
            if (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)) {
                // After import, all of them
                discoveryItems = gr.getAll(Hpe3ParDiscoveryItem.class);
            } else {
                // Otherwise, only the ones in intermediate statuses
                discoveryItems = hpe3ParDiscoveryItemService.getInIntermediateStatuses();
            }
            // Loop
            for (Hpe3ParDiscoveryItem discoveryItem : discoveryItems) {
                // Run the refresh
                RefreshDiscoveryItemRequest refreshDiscoveryItemRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(discoveryItem);
                // Set parameters
                refreshDiscoveryItemRequest.setAsync(false)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                        .setSilent(false)
                        .setSkipOnLockFail(true);
                // Run
                try {
                    // A failing item is reported and the loop moves on; only a failure while
                    // loading the items reaches the outer catch.
                    refreshDiscoveryItemOperation.run(refreshDiscoveryItemRequest);
                } catch (Throwable t) {
                    // And log
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    /**
     * Refresh all discovery items.
     * 
     * @param request Request
     * @throws Hpe3ParDiscoveryServiceException Exception thrown
     */
    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) throws Hpe3ParDiscoveryServiceException {
        // Items are refreshed one after another in name order. Items with a pending create or
        // change are skipped: the real element is missing or is still to receive the edits.
        try {
            // Get all
            Collection<Hpe3ParDiscoveryItem> discoveryItems = gr.getAllSortedByName(Hpe3ParDiscoveryItem.class);
            // Loop
            for (Hpe3ParDiscoveryItem discoveryItem : discoveryItems) {
                // Check if the item is changed
                if (discoveryItem.getStateInfo().getChangeStatus().hasChanges()) {
                    // Skip
                    continue;
                }
                // Run the refresh
                RefreshDiscoveryItemRequest refreshDiscoveryItemRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(discoveryItem);
                // Set parameters
                refreshDiscoveryItemRequest.setAsync(false)
                        .setPreferredErrorTarget(request.getPreferredErrorTarget())
                        .setSilent(request.isSilent())
                        .setSkipOnLockFail(request.isSkipOnLockFail());
                // Run
                try {
                    // Error target, silence and lock handling come from the caller's request, but
                    // the refresh always runs synchronously. One failing item is reported and the
                    // rest still run.
                    refreshDiscoveryItemOperation.run(refreshDiscoveryItemRequest);
                } catch (Throwable t) {
                    // And log
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            // Reached only when loading the sorted items fails.
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }
}
