package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * GenericServiceException subtype with pass-through constructors. VirtualNicService uses the cause
 * form to wrap every Throwable raised in its public methods.
 */
public class VirtualNicServiceException extends GenericServiceException {

	public VirtualNicServiceException() {
	}

	public VirtualNicServiceException(final String message) {
		super(message);
	}

	public VirtualNicServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * The form VirtualNicService uses; the original throwable stays available as the cause.
	 */
	public VirtualNicServiceException(final Throwable cause) {
		super(cause);
	}

}
