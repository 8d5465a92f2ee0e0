package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.hypervisors.vcloud.discovery.core.call.VirtualCenterDiscoveryItem;
import com.company.product.services.core.service.GenericServiceException;

/**
 * GenericServiceException subtype that can carry the VirtualCenterDiscoveryItem of the failed
 * discovery. It exposes the item through HasVirtualCenterReference, the same way
 * VcloudDiscoveryServiceException does.
 */
public class VirtualCenterNetworkServiceException extends GenericServiceException
		implements HasVirtualCenterReference {

	/**
	 * Discovery item that has failed.
	 */
	private VirtualCenterDiscoveryItem failedVcenterDi;

	public VirtualCenterNetworkServiceException() {
	}

	public VirtualCenterNetworkServiceException(final String message) {
		super(message);
	}

	public VirtualCenterNetworkServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public VirtualCenterNetworkServiceException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Only this constructor records the item. The other four leave it null, and
	 * getVcenterDiscoveryItem then returns null.
	 */
	public VirtualCenterNetworkServiceException(Throwable t, VirtualCenterDiscoveryItem failedVcenterDi) {
		super(t);
		this.failedVcenterDi = failedVcenterDi;
	}

	@Override
	public VirtualCenterDiscoveryItem getVcenterDiscoveryItem() {
		return failedVcenterDi;
	}

}
