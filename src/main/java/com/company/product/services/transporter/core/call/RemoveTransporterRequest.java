/*
 * Removal request for a transporter host, with a destroy flag that starts false and a second flag
 * that starts true. Setters chain and store values without checks.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class RemoveTransporterRequest extends AsyncSupportedRequest{
	private TransporterHost instance;
	private boolean destroy = false;
	/**
	 * The only flag here that defaults to true, so callers who want it off must call the setter
	 * with false.
	 */
	private boolean destroyDeployIsPending = true;

	public RemoveTransporterRequest setInstance(TransporterHost instance) {
		this.instance = instance;
		return this;
	}

	public RemoveTransporterRequest setDestroy(boolean destroy) {
		this.destroy = destroy;
		return this;
	}

	public RemoveTransporterRequest setDestroyDeployIsPending(boolean destroyDeployIsPending) {
		this.destroyDeployIsPending = destroyDeployIsPending;
		return this;
	}

	public TransporterHost getInstance() {
		return instance;
	}

	public boolean isDestroy() {
		return destroy;
	}

	public boolean isDestroyDeployIsPending() {
		return destroyDeployIsPending;
	}
}
