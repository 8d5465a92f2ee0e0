/*
 * Its four constructors each pass their arguments unchanged to the matching
 * GenericServiceException constructor, so message and cause handling come entirely from that base
 * class.
 */
package com.company.product.services.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Transporter VM has no IP address.
 */
public class TransporterVmNoIpAddressException extends GenericServiceException {
	public TransporterVmNoIpAddressException() {
		super();
	}

	public TransporterVmNoIpAddressException(
		String message
	) {
		super(message);
	}

	public TransporterVmNoIpAddressException(
		String message,
		Throwable cause
	) {
		super(message, cause);
	}

	public TransporterVmNoIpAddressException(
		Throwable cause
	) {
		super(cause);
	}
}
