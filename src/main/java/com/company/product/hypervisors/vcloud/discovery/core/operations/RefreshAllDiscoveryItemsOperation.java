/*
 * Refreshes vCloud discovery items one at a time through RefreshDiscoveryItemOperation, each
 * refresh running synchronously. run covers every item sorted by name, skips those with recorded
 * changes, and passes on the caller's error target, silent and skip-on-lock-fail settings.
 * refreshOrphanedDiscoveryItems picks every item on IMPORT and otherwise those in intermediate
 * statuses, then refreshes them with fixed settings. A failed refresh of one item is logged and
 * the loop moves on. Only failures outside the per-item call reach the caller, wrapped in
 * VcloudDiscoveryServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDiscoveryItemService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Operations iterating through all discovery items and performing the refresh process for them.
 */
@Component("VcloudRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractDiscoveryOperation {

	@Autowired
	private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
	
	@Autowired
	private VcloudDiscoveryItemService vcloudDiscoveryItemService;

	public void run(RefreshAllDiscoveryItemsRequest request) throws VcloudDiscoveryServiceException {
		
		try {
			doRefreshAll(request);
		} catch (Throwable t) {
			throw new VcloudDiscoveryServiceException(t);
		}
		
	}

	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws VcloudDiscoveryServiceException {
		
		try {

			// IMPORT selects every item. Any other reason selects only the items the service
			// reports as being in intermediate statuses.
			Collection<VcloudDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason) ? gr.getAll(VcloudDiscoveryItem.class) : vcloudDiscoveryItemService.getInIntermediateStatuses();
			for (VcloudDiscoveryItem di : items) {

				RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
				// Fixed settings: synchronous, errors routed to alarms, not silent, and skipped
				// rather than failed when the item's lock cannot be taken.
				discoveryRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM).setSilent(false).setSkipOnLockFail(true);

				try {
					refreshDiscoveryItemOperation.run(discoveryRequest);
				} catch (Throwable t) {
					alerter.error(t);
				}

			}
			
		} catch(Throwable t) {
			throw new VcloudDiscoveryServiceException(t);
		}
		
	}
	
	/*
	 * ##### HELPERS #####
	 */
	
	private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) throws VcloudDiscoveryServiceException {
		
		Collection<VcloudDiscoveryItem> diList = gr.getAllSortedByName(VcloudDiscoveryItem.class);
		for (VcloudDiscoveryItem di : diList) {

			// Items whose StateInfo reports changes are left out of a refresh-all. The orphan
			// refresh has no such check.
			if (di.getStateInfo().getChangeStatus().hasChanges()) {
				continue;
			}

			RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
			// Async is forced off so each refresh finishes before the next item starts. The other
			// settings are copied from the caller's request.
			discoveryRequest.setAsync(false).setPreferredErrorTarget(request.getPreferredErrorTarget()).setSilent(request.isSilent()).setSkipOnLockFail(request.isSkipOnLockFail());

			try {
				refreshDiscoveryItemOperation.run(discoveryRequest);
			} catch (Throwable t) {
				alerter.error(t);
			}

		}
		
	}
	
}
