package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Subclass of GenericServiceException that adds nothing but its type. Its four constructors
 * forward their message and cause arguments unchanged to the superclass.
 */
public class VolumeServiceException extends GenericServiceException {

	public VolumeServiceException() {
		super();
	}

	public VolumeServiceException(final String message) {
		super(message);
	}

	public VolumeServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public VolumeServiceException(final Throwable cause) {
		super(cause);
	}
}
