package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * GenericServiceException subtype that only forwards message and cause to its parent through the
 * four usual constructors.
 */
public class VcloudDiscoveryItemServiceException extends GenericServiceException {

	public VcloudDiscoveryItemServiceException() {
	}

	public VcloudDiscoveryItemServiceException(final String message) {
		super(message);
	}

	public VcloudDiscoveryItemServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Keeps the given throwable as the cause.
	 */
	public VcloudDiscoveryItemServiceException(final Throwable cause) {
		super(cause);
	}

}
