/*
 * Async-capable request that names a single NasDiscoveryItem; the item is supplied through a
 * chaining setter and stays null until setDiscoveryItem is called.
 */
package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
	private NasDiscoveryItem discoveryItem;

	public NasDiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}

	public RefreshDiscoveryItemRequest setDiscoveryItem(NasDiscoveryItem discoveryItem) {
		this.discoveryItem = discoveryItem;
		return this;
	}

}
