/*
 * Exception thrown by the AWS transporter host service, which wraps each failure in its operations
 * as the cause. The constructors only pass the message and cause to GenericServiceException.
 */
package com.company.product.hypervisors.aws.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception for AWS transporter host service operations
 *
 */
public class AwsTransporterHostServiceException extends GenericServiceException {

	public AwsTransporterHostServiceException() {
		super();
	}

	public AwsTransporterHostServiceException(String s) {
		super(s);
	}

	public AwsTransporterHostServiceException(String s, Throwable throwable) {
		super(s, throwable);
	}

	public AwsTransporterHostServiceException(Throwable throwable) {
		super(throwable);
	}

}
