package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * GenericServiceException subtype without extra state; each constructor forwards message and cause
 * to the parent.
 */
public class VirtualDiskServiceException extends GenericServiceException {

	public VirtualDiskServiceException() {
	}

	public VirtualDiskServiceException(final String message) {
		super(message);
	}

	public VirtualDiskServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Keeps the given throwable as the cause.
	 */
	public VirtualDiskServiceException(final Throwable cause) {
		super(cause);
	}

}
