/*
 * Checked exception with the four usual constructors, each forwarding straight to Exception, so
 * callers must catch or declare it.
 */
package com.company.product.services.licensing.license.exceptions;

public class AlreadyActiveException extends Exception{
    public AlreadyActiveException() {
        super();
    }

    public AlreadyActiveException(String message) {
        super(message);
    }

    public AlreadyActiveException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlreadyActiveException(Throwable cause) {
        super(cause);
    }
}
