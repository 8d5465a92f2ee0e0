/*
 * Adds two fields to the create request's connection and credential fields: the discovery item
 * being changed and a confirmation flag.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;

public class UpdateOracleRmanDiscoveryItemRequest extends CreateOracleRmanDiscoveryItemRequest  {

	private OracleRmanDiscoveryItem discoveryItem;
	/**
	 * A boxed Boolean, so it has three states: true, false, or null when never set. Any code that
	 * unboxes it must handle null.
	 */
	private Boolean confirmed;

	public OracleRmanDiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}

	public Boolean getConfirmed() {
		return confirmed;
	}

	public UpdateOracleRmanDiscoveryItemRequest setDiscoveryItem(OracleRmanDiscoveryItem discoveryItem) {
		this.discoveryItem = discoveryItem;
		return this;
	}

	public UpdateOracleRmanDiscoveryItemRequest setConfirmed(Boolean confirmed) {
		this.confirmed = confirmed;
		return this;
	}

}
