/*
 * Runs the single-item refresh operation over many AWS discovery items, one at a time and
 * synchronously. If one item fails, the error goes to alerter and the loop moves on to the next
 * item. run refreshes all items in name order, skips those with pending changes, and passes on the
 * caller's error target, silence and skip-on-lock-fail settings. refreshOrphanedDiscoveryItems
 * refreshes every item on import, and otherwise only those in intermediate statuses, with fixed
 * settings.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AwsRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractAwsDiscoveryOperation {
	@Autowired private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
	@Autowired private AwsDiscoveryItemService awsDiscoveryItemService;

	public void run(final RefreshAllDiscoveryItemsRequest request) throws AwsDiscoveryServiceException {
		try {
			doRefreshAll(request);
		} catch (Throwable t) {
			// Only failures outside the per-item handling in doRefreshAll get this far, for
			// example a failure while loading the items.
			throw new AwsDiscoveryServiceException(t);
		}
	}

	/**
	 * Refresh orphaned discovery items, i. e. discovery items that are in non-stable configuration state
	 */
	public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws
			AwsDiscoveryServiceException {
		try {
			// On import, all discovery items are refreshed
			Collection<AwsDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason) ?
					gr.getAll(AwsDiscoveryItem.class) : awsDiscoveryItemService.getInIntermediateStatuses();
			for (AwsDiscoveryItem di : items) {
				RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
				// Fixed settings: wait for each refresh, send errors to ALARM, do not run
				// silently, and skip an item whose lock cannot be taken.
				discoveryRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM).
						setSilent(false).setSkipOnLockFail(true);
				try {
					refreshDiscoveryItemOperation.run(discoveryRequest);
				}
				catch (Throwable t) {
					// One failing item does not stop the others from being refreshed.
					alerter.error(t);
				}
			}
		} catch (Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}

	}

	private void doRefreshAll(final RefreshAllDiscoveryItemsRequest request) throws AwsDiscoveryServiceException {
		Collection<AwsDiscoveryItem> diList = gr.getAllSortedByName(AwsDiscoveryItem.class);
		for (AwsDiscoveryItem di : diList) {
			// Items with pending edit changes are left out of the bulk refresh.
			if (di.getStateInfo().getChangeStatus().hasChanges()) {
				continue;
			}
			RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
			// The caller's error target, silence and skip-on-lock-fail flags are copied onto every
			// per-item request. Async is always false.
			discoveryRequest.setAsync(false).setPreferredErrorTarget(request.getPreferredErrorTarget()).
					setSilent(request.isSilent()).setSkipOnLockFail(request.isSkipOnLockFail());
			try {
				refreshDiscoveryItemOperation.run(discoveryRequest);
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
	}
}
