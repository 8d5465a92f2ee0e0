/*
 * Checked exception for a tape operation that was stopped; each constructor passes straight
 * through to Exception.
 */
package com.company.product.services.tape.core.exception;

public class StoppedTapeOperationException extends Exception {
    public StoppedTapeOperationException() {
        super();
    }

    public StoppedTapeOperationException(String message) {
        super(message);
    }

    public StoppedTapeOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public StoppedTapeOperationException(Throwable cause) {
        super(cause);
    }

    /**
     * Passes enableSuppression and writableStackTrace on to Throwable, so callers can turn off
     * suppressed exceptions or the stack trace.
     */
    public StoppedTapeOperationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
