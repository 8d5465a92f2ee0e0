package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * GenericServiceException subtype with no extra state; each constructor forwards message and cause
 * to the parent.
 */
public class VappServiceException extends GenericServiceException {

	public VappServiceException() {
	}

	public VappServiceException(final String message) {
		super(message);
	}

	public VappServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Keeps the given throwable as the cause.
	 */
	public VappServiceException(final Throwable cause) {
		super(cause);
	}

}
