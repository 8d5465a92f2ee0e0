/*
 * Refreshes many discovery items one after another by handing each to
 * RefreshDiscoveryItemOperation and waiting for it. run refreshes every item in name order, except
 * items with pending changes, and passes on the caller's error target, silence and lock-skip
 * settings. refreshOrphanedDiscoveryItems takes all items on IMPORT, otherwise only those in
 * intermediate statuses, and always reports to alarms and skips items it cannot lock. A failure on
 * one item goes to the alerter and the loop continues.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("OracleRmanRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractOracleRmanDiscoveryOperation {

    @Autowired private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    /**
     * doRefreshAll already throws OracleRmanDiscoveryServiceException, and this catch wraps that
     * exception once more.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws OracleRmanDiscoveryServiceException {
        try {
            doRefreshAll(request);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws OracleRmanDiscoveryServiceException {
        try {
            // For IMPORT every item is refreshed. For any other reason, including null, only items
            // in intermediate statuses are refreshed.
            Collection<OracleRmanDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ?   gr.getAll(OracleRmanDiscoveryItem.class)
                    :   oracleRmanDiscoveryItemService.getInIntermediateStatuses();
            for (OracleRmanDiscoveryItem di : items) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest()
                        .setDiscoveryItem(di);
                // With async off, each refresh finishes before the next item starts. Errors go to
                // alarms whatever the caller asked.
                discoveryRequest.setAsync(false)
                                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                                .setSilent(false)
                                .setSkipOnLockFail(true);
                // The per-item catch keeps one failing item from stopping the rest. Only errors
                // from fetching the list reach the outer catch.
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) throws OracleRmanDiscoveryServiceException {
        try {
            Collection<OracleRmanDiscoveryItem> diList = gr.getAllSortedByName(OracleRmanDiscoveryItem.class);
            for (OracleRmanDiscoveryItem di : diList) {
                // Items with pending edits are skipped, so only items without pending changes are
                // refreshed.
                if (di.getStateInfo().getChangeStatus().hasChanges())
                    continue;

                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // Unlike the orphan refresh, the error target, silence and lock-skip behaviour
                // come from the caller's request.
                discoveryRequest.setAsync(false)
                                .setPreferredErrorTarget(request.getPreferredErrorTarget())
                                .setSilent(request.isSilent())
                                .setSkipOnLockFail(request.isSkipOnLockFail());
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

}
