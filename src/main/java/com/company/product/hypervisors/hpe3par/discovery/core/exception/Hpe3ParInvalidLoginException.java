/*
 * A checked exception: its four constructors forward the message and cause unchanged to Exception,
 * so callers must catch or declare it.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.exception;

public class Hpe3ParInvalidLoginException extends Exception {

    public Hpe3ParInvalidLoginException() {
        super();
    }

    public Hpe3ParInvalidLoginException(final String message) {
        super(message);
    }

    public Hpe3ParInvalidLoginException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public Hpe3ParInvalidLoginException(final Throwable cause) {
        super(cause);
    }
}
