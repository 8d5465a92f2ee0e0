package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * GenericServiceException subtype adding nothing but the four constructors that forward message
 * and cause to the parent.
 */
public class VirtualDatacenterServiceException extends GenericServiceException {

	public VirtualDatacenterServiceException() {
	}

	public VirtualDatacenterServiceException(final String message) {
		super(message);
	}

	public VirtualDatacenterServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Keeps the given throwable as the cause.
	 */
	public VirtualDatacenterServiceException(final Throwable cause) {
		super(cause);
	}

}
