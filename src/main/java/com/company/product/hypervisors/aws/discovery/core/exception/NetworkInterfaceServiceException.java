package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception type with no logic of its own. Its four constructors each pass the message and cause
 * they receive unchanged to the matching GenericServiceException constructor.
 */
public class NetworkInterfaceServiceException extends GenericServiceException {

	public NetworkInterfaceServiceException() {
		super();
	}

	public NetworkInterfaceServiceException(final String message) {
		super(message);
	}

	public NetworkInterfaceServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public NetworkInterfaceServiceException(final Throwable cause) {
		super(cause);
	}
}
