/*
 * Refreshes Azure discovery items one at a time by running the single-item refresh operation
 * synchronously for each. run refreshes all items sorted by name, skipping items with changes and
 * copying error target, silence and lock-skip settings from the request.
 * refreshOrphanedDiscoveryItems picks items by state-change reason and always sends errors to
 * alarms and skips items it cannot lock. A failure on one item is passed to the alerter and the
 * loop goes on.
 */
package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.services.AzureDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value="AzureRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractAzureDiscoveryOperation {

	@Autowired
	private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
	
	@Autowired
	private AzureDiscoveryItemService azureDiscoveryItemService;

	public void run(RefreshAllDiscoveryItemsRequest request) throws AzureDiscoveryServiceException{
		try{
			doRefreshAll(request);
		}
		catch(Throwable t){
			throw new AzureDiscoveryServiceException(t);
		}
	}
	
	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws AzureDiscoveryServiceException{
		try{
			// On IMPORT every item is refreshed; any other reason refreshes only items the service
			// reports in intermediate statuses.
			Collection<AzureDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason) ? 
					gr.getAll(AzureDiscoveryItem.class) : azureDiscoveryItemService.getInIntermediateStatuses();
			for(AzureDiscoveryItem di : items){
				RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
				discoveryRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM).setSilent(false).setSkipOnLockFail(true);
				try{
					refreshDiscoveryItemOperation.run(discoveryRequest);
				}
				catch(Throwable t){
					alerter.error(t);
				}
			}
		}
		catch(Throwable t){
			throw new AzureDiscoveryServiceException(t);
		}
	}
	
	private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) throws AzureDiscoveryServiceException{
		Collection<AzureDiscoveryItem> diList = gr.getAllSortedByName(AzureDiscoveryItem.class);
		for(AzureDiscoveryItem di : diList){
			// Items whose change status reports changes are skipped in a full refresh.
			if(di.getStateInfo().getChangeStatus().hasChanges()){
				continue;
			}
			RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
			discoveryRequest.setAsync(false).setPreferredErrorTarget(request.getPreferredErrorTarget()).setSilent(request.isSilent()).setSkipOnLockFail(request.isSkipOnLockFail());
			try{
				refreshDiscoveryItemOperation.run(discoveryRequest);
			}
			catch(Throwable t){
				alerter.error(t);
			}
		}
	}
}
