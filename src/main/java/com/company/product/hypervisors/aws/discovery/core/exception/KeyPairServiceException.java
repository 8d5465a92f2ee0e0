package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Subclass of GenericServiceException with no added state. Each of the four constructors hands its
 * message and cause arguments straight to the superclass constructor.
 */
public class KeyPairServiceException extends GenericServiceException {

	public KeyPairServiceException() {
		super();
	}

	public KeyPairServiceException(final String message) {
		super(message);
	}

	public KeyPairServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public KeyPairServiceException(final Throwable cause) {
		super(cause);
	}
}
