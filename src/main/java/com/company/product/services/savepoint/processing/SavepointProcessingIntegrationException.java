/*
 * Exception for savepoint processing integrations. Its four constructors mirror the parent's
 * forms: no argument, message, message with cause, and cause alone.
 * AbstractSavepointProcessingIntegration uses the last one to wrap any failure.
 */
package com.company.product.services.savepoint.processing;

import com.company.product.services.core.service.GenericServiceException;

public class SavepointProcessingIntegrationException extends GenericServiceException {

    public SavepointProcessingIntegrationException() {
    }

    public SavepointProcessingIntegrationException(String msg) {
        super(msg);
    }

    public SavepointProcessingIntegrationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public SavepointProcessingIntegrationException(Throwable cause) {
        super(cause);
    }

}
