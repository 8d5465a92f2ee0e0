/*
 * Adds nothing to GenericServiceException except its own type. Each of the four constructors hands
 * its message and cause arguments unchanged to the matching superclass constructor.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AvailabilityZoneServiceException extends GenericServiceException {

	public AvailabilityZoneServiceException() {
		super();
	}

	public AvailabilityZoneServiceException(final String message) {
		super(message);
	}

	public AvailabilityZoneServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AvailabilityZoneServiceException(final Throwable cause) {
		super(cause);
	}
}
