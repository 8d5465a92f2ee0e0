/*
 * Refreshes S3-compatible discovery items one at a time and synchronously, handing each item to
 * the single-item refresh operation. There are two entry points. run covers items without pending
 * changes and passes on the caller's error target, silence and lock policy.
 * refreshOrphanedDiscoveryItems covers items stuck in intermediate statuses, or every item on
 * import, and always alarms on errors and skips locked items. Failures for a single item are
 * reported and the loop goes on, while failures outside the loop are wrapped in one exception
 * type.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RefreshAllS3CompatibleDiscoveryItemsOperation
        extends AbstractS3CompatibleDiscoveryOperation {
    // @formatter:off
    @Autowired private RefreshS3CompatibleDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired private S3CompatibleDiscoveryItemService s3CompatibleDiscoveryItemService;
    // @formatter:on

    /**
     * Refreshes all discovery items without pending changes; failures of single items are reported and skipped.
     *
     * @throws S3CompatibleDiscoveryServiceException
     */
    public void run(RefreshAllDiscoveryItemsRequest request)
            throws S3CompatibleDiscoveryServiceException {
        try {
            doRefreshAll(request);
        }
        catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Refreshes items left in intermediate statuses, or all items on import; failures of single items are reported and skipped.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason)
            throws S3CompatibleDiscoveryServiceException {
        try {
            // get items which were in creation / modification / deletion state
            Collection<S3CompatibleDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ? gr.getAll(S3CompatibleDiscoveryItem.class)
                    : s3CompatibleDiscoveryItemService.getInIntermediateStatuses();
            for (S3CompatibleDiscoveryItem di : items) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest()
                        .setDiscoveryItem(di);
                // Synchronous, so each refresh finishes before the next begins. Skipping on lock
                // failure stops a locked item from stalling the batch.
                discoveryRequest
                        .setAsync(false)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                        .setSilent(false)
                        .setSkipOnLockFail(true);
                try {
                    refreshDiscoveryItemOperation.run(discoveryRequest);
                }
                catch (Throwable t) {
                    // One failing item is reported and does not stop the rest.
                    alerter.error(t);
                }
            }
        }
        catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) {
        Collection<S3CompatibleDiscoveryItem> diList = gr.getAll(S3CompatibleDiscoveryItem.class);
        for (S3CompatibleDiscoveryItem di : diList) {
            // Items with a pending create or change are left for the edit and rollback operations
            // to settle.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                continue;
            }
            RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest()
                    .setDiscoveryItem(di);
            // The caller's error target, silence and lock policy are carried to each single-item
            // request.
            discoveryRequest
                    .setAsync(false)
                    .setPreferredErrorTarget(request.getPreferredErrorTarget())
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
