package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * GenericServiceException subtype with no state of its own; message and cause go straight to the
 * parent.
 */
public class SnapshotServiceException extends GenericServiceException {

	public SnapshotServiceException() {
	}

	public SnapshotServiceException(final String message) {
		super(message);
	}

	public SnapshotServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Keeps the given throwable as the cause.
	 */
	public SnapshotServiceException(final Throwable cause) {
		super(cause);
	}

}
