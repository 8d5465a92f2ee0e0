/*
 * Checked exception that TapeLocationService throws for every failure, carrying the caught
 * Throwable as its cause. Its constructors mirror those of Exception.
 */
package com.company.product.services.tape.location.core;

public class TapeLocationServiceException extends Exception {
    public TapeLocationServiceException() {
    }

    public TapeLocationServiceException(String message) {
        super(message);
    }

    public TapeLocationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The service uses this form and passes the caught Throwable.
     */
    public TapeLocationServiceException(Throwable cause) {
        super(cause);
    }

    public TapeLocationServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
