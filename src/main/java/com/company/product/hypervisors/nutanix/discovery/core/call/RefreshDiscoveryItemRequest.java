/*
 * Names one discovery item to refresh in an async-capable request; the item is null until
 * setDiscoveryItem, which returns this for chaining, is called.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

	private NutanixDiscoveryItem discoveryItem;

	public NutanixDiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}

	public RefreshDiscoveryItemRequest setDiscoveryItem(NutanixDiscoveryItem discoveryItem) {
		this.discoveryItem = discoveryItem;
		return this;
	}
}
