/*
 * GenericServiceException subtype that can also carry the VirtualCenterDiscoveryItem of the failed
 * discovery. It exposes the item through HasVirtualCenterReference, so a handler can read it
 * without knowing this concrete type.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.hypervisors.vcloud.discovery.core.call.VirtualCenterDiscoveryItem;
import com.company.product.services.core.service.GenericServiceException;

public class VcloudDiscoveryServiceException extends GenericServiceException
implements HasVirtualCenterReference {

	/**
	 * Discovery item that has failed.
	 */
	private VirtualCenterDiscoveryItem failedVcenterDi;

	public VcloudDiscoveryServiceException() {
	}

	public VcloudDiscoveryServiceException(final String message) {
		super(message);
	}

	public VcloudDiscoveryServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public VcloudDiscoveryServiceException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Only this constructor sets failedVcenterDi. With any other constructor,
	 * getVcenterDiscoveryItem returns null.
	 */
	public VcloudDiscoveryServiceException(final Throwable t, final VirtualCenterDiscoveryItem failedVcenterDi) {
		super(t);
		this.failedVcenterDi = failedVcenterDi;
	}

	@Override
	public VirtualCenterDiscoveryItem getVcenterDiscoveryItem() {
		return failedVcenterDi;
	}

}
