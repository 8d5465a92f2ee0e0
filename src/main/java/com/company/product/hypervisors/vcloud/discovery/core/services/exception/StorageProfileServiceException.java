package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * GenericServiceException subtype that adds nothing beyond the four constructors passing message
 * and cause to the parent.
 */
public class StorageProfileServiceException extends GenericServiceException {

	public StorageProfileServiceException() {
	}

	public StorageProfileServiceException(final String message) {
		super(message);
	}

	public StorageProfileServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Keeps the given throwable as the cause.
	 */
	public StorageProfileServiceException(final Throwable cause) {
		super(cause);
	}

}
