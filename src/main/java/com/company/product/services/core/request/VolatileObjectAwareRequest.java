package com.company.product.services.core.request;

/**
 * Provides the possibility to determine whether in case of failure scenario the
 * one wants to create a volatile object with error (failure details) attached
 * to it
 *
 *
 */
public class VolatileObjectAwareRequest extends AsyncSupportedRequest {
	/**
	 * Off by default; callers opt in to get a volatile object carrying the failure details.
	 */
	private boolean createVolatileObjectOnFailure = false;

	public boolean isCreateVolatileObjectOnFailure() {
		return createVolatileObjectOnFailure;
	}

	public VolatileObjectAwareRequest setCreateVolatileObjectOnFailure(boolean createVolatileObjectOnFailure) {
		this.createVolatileObjectOnFailure = createVolatileObjectOnFailure;
		return this;
	}
}
