/*
 * Service exception for blob container failures. It adds no state and only mirrors the four
 * GenericServiceException constructor forms: none, message, message with cause, and cause.
 */
package com.company.product.hypervisors.azure.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AzureBlobContainerServiceException extends GenericServiceException {
    public AzureBlobContainerServiceException() {
    }

    public AzureBlobContainerServiceException(String message) {
        super(message);
    }

    public AzureBlobContainerServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AzureBlobContainerServiceException(Throwable cause) {
        super(cause);
    }
}
