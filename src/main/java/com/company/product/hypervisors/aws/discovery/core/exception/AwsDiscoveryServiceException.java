/*
 * Exception type with no fields of its own. Each of its four constructors passes its message and
 * cause arguments straight to the matching GenericServiceException constructor.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AwsDiscoveryServiceException extends GenericServiceException {

	public AwsDiscoveryServiceException() {
		super();
	}

	public AwsDiscoveryServiceException(final String message) {
		super(message);
	}

	public AwsDiscoveryServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AwsDiscoveryServiceException(final Throwable cause) {
		super(cause);
	}
}
