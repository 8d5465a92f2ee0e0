package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * GenericServiceException subtype with no extra state; the four constructors forward message and
 * cause to the parent.
 */
public class VirtualMachineServiceException extends GenericServiceException {

	public VirtualMachineServiceException() {
	}

	public VirtualMachineServiceException(final String message) {
		super(message);
	}

	public VirtualMachineServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Keeps the given throwable as the cause.
	 */
	public VirtualMachineServiceException(final Throwable cause) {
		super(cause);
	}

}
