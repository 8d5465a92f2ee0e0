/*
 * Checked exception with no fields. Besides the usual message and cause constructors, the
 * four-argument one lets the thrower disable suppressed exceptions or skip filling in the stack
 * trace, as Throwable defines.
 */
package com.company.product.hypervisors.hyperv.discovery.core.exception;

public class WrongHypervHostVersionException extends Exception {

    public WrongHypervHostVersionException() {
    }

    public WrongHypervHostVersionException(String message) {
        super(message);
    }

    public WrongHypervHostVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongHypervHostVersionException(Throwable cause) {
        super(cause);
    }

    public WrongHypervHostVersionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
