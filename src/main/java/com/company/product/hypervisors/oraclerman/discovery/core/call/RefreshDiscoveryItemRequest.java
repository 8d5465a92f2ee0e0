/*
 * Names one discovery item to refresh. The item is given through a chainable setter and stays null
 * until that setter is called. All other request behavior comes from AsyncSupportedRequest.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
	private OracleRmanDiscoveryItem discoveryItem;

	public OracleRmanDiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}

	public RefreshDiscoveryItemRequest setDiscoveryItem(OracleRmanDiscoveryItem discoveryItem) {
		this.discoveryItem = discoveryItem;
		return this;
	}

}
