/*
 * Marker subclass of GenericServiceException whose four constructors each forward the message and
 * cause they get unchanged. Its distinct type lets a catch clause select it.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AwsDiscoveryItemServiceException extends GenericServiceException {

	public AwsDiscoveryItemServiceException() {
		super();
	}

	public AwsDiscoveryItemServiceException(final String message) {
		super(message);
	}

	public AwsDiscoveryItemServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AwsDiscoveryItemServiceException(final Throwable cause) {
		super(cause);
	}
}
