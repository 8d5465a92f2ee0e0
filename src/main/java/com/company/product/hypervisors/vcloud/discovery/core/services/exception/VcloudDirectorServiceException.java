package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * GenericServiceException subtype adding no state; the four constructors simply forward message
 * and cause to the parent.
 */
public class VcloudDirectorServiceException extends GenericServiceException {

	public VcloudDirectorServiceException() {
	}

	public VcloudDirectorServiceException(final String message) {
		super(message);
	}

	public VcloudDirectorServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Keeps the given throwable as the cause.
	 */
	public VcloudDirectorServiceException(final Throwable cause) {
		super(cause);
	}

}
