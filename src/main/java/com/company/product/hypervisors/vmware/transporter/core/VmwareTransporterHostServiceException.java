/*
 * Exception type extending GenericServiceException. Its four constructors pass an optional message
 * and cause unchanged to the parent.
 */
package com.company.product.hypervisors.vmware.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

public class VmwareTransporterHostServiceException extends GenericServiceException {

	public VmwareTransporterHostServiceException() {
	}

	public VmwareTransporterHostServiceException(String message) {
		super(message);
	}

	public VmwareTransporterHostServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public VmwareTransporterHostServiceException(Throwable cause) {
		super(cause);
	}

}
