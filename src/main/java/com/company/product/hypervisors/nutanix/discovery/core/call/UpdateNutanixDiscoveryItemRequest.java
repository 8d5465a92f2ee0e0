/*
 * Extends the create request with the existing discovery item to change and a confirmed flag, all
 * set through chained setters.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

/**
 * The inherited setters return CreateNutanixDiscoveryItemRequest, so in one chain call
 * setDiscoveryItem and setConfirmed before them, or the later calls no longer compile.
 */
public class UpdateNutanixDiscoveryItemRequest extends CreateNutanixDiscoveryItemRequest {

	private NutanixDiscoveryItem discoveryItem;
	private Boolean confirmed;

	public NutanixDiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}

	public UpdateNutanixDiscoveryItemRequest setDiscoveryItem(NutanixDiscoveryItem discoveryItem) {
		this.discoveryItem = discoveryItem;
		return this;
	}

	public Boolean getConfirmed() {
		return confirmed;
	}

	public UpdateNutanixDiscoveryItemRequest setConfirmed(Boolean confirmed) {
		this.confirmed = confirmed;
		return this;
	}

}
