package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.hypervisors.vcloud.discovery.core.call.VirtualCenterDiscoveryItem;

/**
 * Exception that has reference to VC that is responsible for this exception.
 */
public interface HasVirtualCenterReference {

	/**
	 * Retrieve the VC item that had it's discovery failed, causing this exception to be thrown.
	 * @return the failed VC discovery item
	 */
	public VirtualCenterDiscoveryItem getVcenterDiscoveryItem();

}
