/*
 * A checked exception whose four constructors forward the message and cause unchanged to
 * Exception. Callers must catch or declare it.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.exception;

public class Hpe3ParServiceException extends Exception {

    public Hpe3ParServiceException() {
        super();
    }

    public Hpe3ParServiceException(final String message) {
        super(message);
    }

    public Hpe3ParServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public Hpe3ParServiceException(final Throwable cause) {
        super(cause);
    }
}
