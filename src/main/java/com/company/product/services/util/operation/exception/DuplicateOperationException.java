/*
 * Carries only a message, passed to GenericServiceException; there is no constructor that takes a
 * cause.
 */
package com.company.product.services.util.operation.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when an operation is registered for an item that already has one running.
 */
public class DuplicateOperationException extends GenericServiceException {

    public DuplicateOperationException(String message) {
        super(message);
    }
}
