/*
 * A checked exception for expert API listing calls; its four constructors mirror those of
 * Exception, taking a message, a cause, both or neither.
 */
package com.company.product.api.services.util.expert.api;

/**
 * Thrown by the remote API of the expert API listing.
 */
@SuppressWarnings("serial")
public class ExpertApiManagementException extends Exception {
    public ExpertApiManagementException() {
    }

    public ExpertApiManagementException(String message) {
        super(message);
    }

    public ExpertApiManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExpertApiManagementException(Throwable cause) {
        super(cause);
    }
}
