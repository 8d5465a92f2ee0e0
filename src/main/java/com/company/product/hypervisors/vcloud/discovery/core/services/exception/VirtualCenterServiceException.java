package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * GenericServiceException subtype with no extra state; message and cause pass straight through to
 * the parent.
 */
public class VirtualCenterServiceException extends GenericServiceException {

	public VirtualCenterServiceException() {
	}

	public VirtualCenterServiceException(final String message) {
		super(message);
	}

	public VirtualCenterServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Keeps the given throwable as the cause.
	 */
	public VirtualCenterServiceException(final Throwable cause) {
		super(cause);
	}

}
