/*
 * GenericServiceException subtype that lets callers catch this case apart from other service
 * failures. Its four constructors pass the message and cause straight to the parent.
 */
package com.company.product.hypervisors.wasabi.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class WasabiBucketServiceException extends GenericServiceException {
    public WasabiBucketServiceException() {
    }

    public WasabiBucketServiceException(String message) {
        super(message);
    }

    public WasabiBucketServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public WasabiBucketServiceException(Throwable cause) {
        super(cause);
    }
}
