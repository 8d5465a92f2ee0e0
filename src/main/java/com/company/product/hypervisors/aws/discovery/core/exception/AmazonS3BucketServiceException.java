/*
 * Exception type with no state or behaviour of its own. Each of its four constructors passes its
 * arguments straight to GenericServiceException, and as a separate subclass it can be caught by
 * type.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AmazonS3BucketServiceException extends GenericServiceException {

	public AmazonS3BucketServiceException() {
		super();
	}

	public AmazonS3BucketServiceException(final String message) {
		super(message);
	}

	public AmazonS3BucketServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AmazonS3BucketServiceException(final Throwable cause) {
		super(cause);
	}
}
