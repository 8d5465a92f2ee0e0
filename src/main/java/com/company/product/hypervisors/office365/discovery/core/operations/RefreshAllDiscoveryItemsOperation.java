/*
 * Drives whole-tenant refreshes by building one synchronous RefreshDiscoveryItemRequest per
 * discovery item and handing it to RefreshDiscoveryItemOperation. The private refresh method logs
 * any Throwable from a single item, so the outer catch blocks only see failures while listing the
 * items. run copies the caller's error target, silence and lock-skip settings into each request.
 * refreshOrphanedDiscoveryItems always reports through alarms and skips items whose lock cannot be
 * taken.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes the added tenants one after another; a failing tenant does not stop the others.
 */
@Component("Office365RefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractOffice365DiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private Office365DiscoveryItemService office365DiscoveryItemService;

    /**
     * Tenants with pending edits are skipped.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws Office365DiscoveryServiceException {
        try {
            // Items are visited in name order, and each refresh finishes before the next begins
            // because the requests are not async.
            for (Office365DiscoveryItem di : gr.getAllSortedByName(Office365DiscoveryItem.class)) {
                // Both CREATE_PENDING and CHANGE_PENDING items are skipped here;
                // refreshOrphanedDiscoveryItems has no such check.
                if (di.getStateInfo().getChangeStatus().hasChanges()) {
                    continue;
                }
                refresh(di, request.getPreferredErrorTarget(), request.isSilent(), request.isSkipOnLockFail());
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * On IMPORT every tenant is refreshed, otherwise only those left in an intermediate status.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws Office365DiscoveryServiceException {
        try {
            Collection<Office365DiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ? gr.getAll(Office365DiscoveryItem.class) : office365DiscoveryItemService.getInIntermediateStatuses();
            for (Office365DiscoveryItem di : items) {
                // skipOnLockFail is true, so an item another operation has locked is passed over
                // with no report, as RefreshDiscoveryItemOperation.run returns quietly in that
                // case.
                refresh(di, AbstractRequest.ERROR_TARGET.ALARM, false, true);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    private void refresh(Office365DiscoveryItem di, AbstractRequest.ERROR_TARGET errorTarget, boolean silent, boolean skipOnLockFail) {
        RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
        // setAsync(false) is what keeps tenants from running at the same time.
        request.setAsync(false).setPreferredErrorTarget(errorTarget).setSilent(silent).setSkipOnLockFail(skipOnLockFail);
        try {
            refreshDiscoveryItemOperation.run(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
