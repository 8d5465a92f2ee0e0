package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;

/**
 * Exception that carries one VcloudDiscoveryItem back to the catcher through getExistingDi. It
 * sets no message and no cause.
 */
public class DuplicateVcloudException extends Exception {

	// fields -----------------------------------------------------------------
	private VcloudDiscoveryItem existingDi;

	// constructors -----------------------------------------------------------
	public DuplicateVcloudException(final VcloudDiscoveryItem existingDi) {
		// Stored exactly as given; a null item is accepted and read back as null.
		this.existingDi = existingDi;
	}

	// public methods ---------------------------------------------------------

	public VcloudDiscoveryItem getExistingDi() {
		return existingDi;
	}


}
