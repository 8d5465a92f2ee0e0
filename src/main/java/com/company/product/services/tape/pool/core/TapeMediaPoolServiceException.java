/*
 * Checked exception that TapeMediaPoolService throws for any failure, carrying the original
 * Throwable as its cause; each constructor only forwards its arguments to Exception.
 */
package com.company.product.services.tape.pool.core;

public class TapeMediaPoolServiceException extends Exception {

    public TapeMediaPoolServiceException() {
    }

    public TapeMediaPoolServiceException(String message) {
        super(message);
    }

    public TapeMediaPoolServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeMediaPoolServiceException(Throwable cause) {
        super(cause);
    }

    public TapeMediaPoolServiceException(String message, Throwable cause, 
    		boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
