package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * GenericServiceException subtype kept separate from VirtualMachineServiceException, so callers
 * can catch the two apart. It adds no state, and its constructors pass message and cause to the
 * parent.
 */
public class VirtualMachineServiceCommunicationException extends GenericServiceException {

	public VirtualMachineServiceCommunicationException() {
	}

	public VirtualMachineServiceCommunicationException(final String message) {
		super(message);
	}

	public VirtualMachineServiceCommunicationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public VirtualMachineServiceCommunicationException(final Throwable cause) {
		super(cause);
	}

}
