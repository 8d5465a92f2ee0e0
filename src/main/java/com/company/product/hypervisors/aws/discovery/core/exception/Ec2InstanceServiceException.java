package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception type that adds only its own type to GenericServiceException. Its four constructors
 * each forward the message and cause they receive without change.
 */
public class Ec2InstanceServiceException extends GenericServiceException {

	public Ec2InstanceServiceException() {
		super();
	}

	public Ec2InstanceServiceException(final String message) {
		super(message);
	}

	public Ec2InstanceServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public Ec2InstanceServiceException(final Throwable cause) {
		super(cause);
	}
}
