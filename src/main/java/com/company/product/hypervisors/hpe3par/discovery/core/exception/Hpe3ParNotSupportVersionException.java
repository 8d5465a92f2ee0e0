/*
 * A checked exception: each of its four constructors forwards the message and cause unchanged to
 * Exception, so callers must catch or declare it.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.exception;

public class Hpe3ParNotSupportVersionException extends Exception {

    public Hpe3ParNotSupportVersionException() {
        super();
    }

    public Hpe3ParNotSupportVersionException(final String message) {
        super(message);
    }

    public Hpe3ParNotSupportVersionException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public Hpe3ParNotSupportVersionException(final Throwable cause) {
        super(cause);
    }
}
